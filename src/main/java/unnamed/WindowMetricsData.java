/*
 * Value object that pairs window bounds with insets info. Equality, hashing and text form are all
 * derived from those two fields.
 */
package unnamed;

public final class WindowMetricsData {
    public final WindowBounds bounds;
    public final WindowInsetsInfo windowInsets;

    public WindowMetricsData(WindowBounds windowBounds, WindowInsetsInfo windowInsetsInfo) {
        // The insets must be non-null because getClass throws on null. The bounds may be null.
        windowInsetsInfo.getClass();
        this.bounds = windowBounds;
        this.windowInsets = windowInsetsInfo;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        Class<?> cls = obj != null ? obj.getClass() : null;
        // Only an exact WindowMetricsData class matches, and null or any other type returns false.
        if (!WindowMetricsData.class.equals(cls)) {
            return false;
        }
        obj.getClass();
        WindowMetricsData windowMetricsData = (WindowMetricsData) obj;
        return VpnHelpers.objectsEqual(this.bounds, windowMetricsData.bounds) && VpnHelpers.objectsEqual(this.windowInsets, windowMetricsData.windowInsets);
    }

    @Override
    public final int hashCode() {
        // The hash is the insets hash plus 31 times the bounds hash, with null bounds counting as
        // 0.
        return this.windowInsets.hashCode() + (java.util.Objects.hashCode(this.bounds) * 31);
    }

    @Override
    public final String toString() {
        return "WindowMetrics( bounds=" + this.bounds + ", windowInsetsCompat=" + this.windowInsets + ")";
    }
}
