/*
 * Runs once ImageDecoder has read an image header. It sets sRGB as the target color space and then
 * applies ImageDecoderUtils.configure. If the shared decode state holds a pending request, it
 * reports that request's id with the encoded image's width and height through FlutterJNI.b.
 */
package unnamed;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    public final DecodeState decodeState;

    public HeaderDecodedListener(DecodeState state) {
        this.decodeState = state;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        ImageDecoderUtils.configure(decoder);
        // Report the source image size for a pending request
        PendingRequest request = (PendingRequest) this.decodeState.request;
        if (request != null) {
            Size srcSize = info.getSize();
            int srcWidth = srcSize.getWidth();
            int srcHeight = srcSize.getHeight();
            FlutterJNI.b(request.id, srcWidth, srcHeight);
        }
    }
}
