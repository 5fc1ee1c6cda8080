// Stand-in for the Flutter engine's native bridge; there is no native engine here.
package io.flutter.embedding.engine;

public class FlutterJNI {
    /** Image header decoded: the native side would size the pending image. */
    public static void b(long id, int width, int height) {
    }

    /**
     * Empty; Flutter's prefetches the engine's default font manager natively.
     */
    public void prefetchDefaultFontManager() {
    }
}
