/*
 * Holds a font loader whose engine JNI handle is assigned from outside.
 */
package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

public final class FontHolder {
    public Loader loader;

    /** Loads fonts through the engine. */
    public static final class Loader {
        public FlutterJNI jni;
    }
}
