/*
 * Turns an encoded image buffer into a Bitmap on top of the DecodeState decoder. In mode 0, a null
 * result from the superclass triggers a BitmapFactory fallback that applies params.rotation and
 * then the EXIF orientation. Every other mode only applies the EXIF orientation to the superclass
 * result.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

public final class BitmapDecoder extends DecodeState {
   public final int mode;

   public BitmapDecoder(DecodeRequest request, int mode) {
      super(8, request);
      this.mode = mode;
   }

   @Override
   public final Bitmap decode(ByteBuffer buffer, DecodeParams params) {
      switch (this.mode) {
         case 0:
            Bitmap bitmap = super.decode(buffer, params);
            if (bitmap == null) {
               // The fallback copies the remaining bytes out of the buffer and then rewinds it.
               // Rewinding resets the position to zero, not to where reading began.
               int length = buffer.remaining();
               byte[] bytes = new byte[length];
               buffer.get(bytes);
               buffer.rewind();
               BitmapFactory.Options options = new BitmapFactory.Options();
               options.inPreferredConfig = Bitmap.Config.ARGB_8888;
               Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, length, options);
               if (decoded != null && params.rotation != 0) {
                  Matrix matrix = new Matrix();
                  matrix.postRotate(params.rotation);
                  Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                  // The unrotated source is released once the rotated copy has been built from it.
                  decoded.recycle();
                  bitmap = VpnHelpers.rotateBitmapByExif(rotated, params.orientation);
               } else {
                  bitmap = VpnHelpers.rotateBitmapByExif(decoded, params.orientation);
               }
            }

            return bitmap;
         default:
            return VpnHelpers.rotateBitmapByExif(super.decode(buffer, params), params.orientation);
      }
   }
}
