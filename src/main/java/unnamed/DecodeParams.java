/*
 * Two mutable int settings, both zero until the caller sets them.
 */
package unnamed;

public final class DecodeParams {
    /** Degrees. */
    public int rotation;
    /** An EXIF orientation. */
    public int orientation;
}
