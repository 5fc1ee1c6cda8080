/*
 * Static wrappers that each make a single call to a newer Android framework API, so callers reach
 * these methods through one class. The ImageReader helpers work on one builder:
 * newImageReaderBuilder creates it, then limitImages, setPrivateFormat and setUsageFlags configure
 * it before it is built.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class ApiCompat {
    public static void awaitFence(SyncFence syncFence) {
        // Blocks the calling thread, with no timeout, until the fence signals.
        syncFence.awaitForever();
    }

    public static void disableHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static PackageManager.ResolveInfoFlags zeroResolveFlags() {
        // A flags value of zero asks for no extra filtering when resolving intents.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static void limitImages(ImageReader.Builder builder) {
        // The reader can hold at most seven images that have been acquired and not yet closed.
        builder.setMaxImages(7);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void noop() {
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        // Priority 0 is the dispatcher's default priority.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, onBackInvokedCallback);
    }

    public static void setPrivateFormat(ImageReader.Builder builder) {
        // Image contents in the PRIVATE format are not readable by the CPU, so readers are meant
        // to be given GPU-sampled usage as well.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setUsageFlags(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void setVisible(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }
}
