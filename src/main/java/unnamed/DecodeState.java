/*
 * kind and target say what the object is bound to, and entries starts empty. Only image decoding
 * has code here: decode passes this object to a HeaderDecodedListener, so the listener has it
 * while ImageDecoder reads the header.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A callback bound to its target by kind: a channel's message handler (27), a renderer's flush
 * callback (23), an image decoder (8). entries collects header names and values.
 */
public class DecodeState {
    public final int kind;
    public final Object target;
    /** The PendingRequest told the image size once the header is decoded. */
    public Object request;
    public final List entries = new ArrayList();

    public DecodeState(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** ImageDecoder's bitmap; null before API 28 or when decoding fails. */
    public Bitmap decode(ByteBuffer buffer, DecodeParams params) {
        // ImageDecoder exists only from API 28, so older devices get null without touching the
        // class.
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        try {
            // The source reads the buffer from its position to its limit, and decodeBitmap returns
            // only after the whole image is decoded.
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(buffer), new HeaderDecodedListener(this));
        } catch (IOException e) {
            return null;
        }
    }
}
