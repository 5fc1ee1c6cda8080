/*
 * Switches a decoder from hardware-backed to software bitmap allocation.
 */
package unnamed;

import android.graphics.ImageDecoder;

public final class ImageDecoderUtils {
    /** Software bitmaps, whose pixels can be read back. */
    public static void configure(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
