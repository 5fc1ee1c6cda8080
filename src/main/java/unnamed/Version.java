/*
 * Holds the four parts exactly as given to the constructor; nothing here parses or compares them.
 * For 2.0.1-rc the fields would be 2, 0, 1 and rc.
 */
package unnamed;

/** major.minor.patch-description */
public final class Version {
    public final int major;
    public final int minor;
    public final int patch;
    public final String description;

    public Version(int major, int minor, int patch, String description) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.description = description;
    }
}
