/*
 * Describes one installed app for the routing list, keyed by package name through KeyedValue.
 */
package unnamed;

/** An installed app as the routing list shows it; its key is the package name. */
public final class AppEntry extends KeyedValue {
    public final String packageName;
    public final String label;
    /**
     * The app's Linux user id.
     */
    public final int uid;
    public final boolean system;

    public AppEntry(String packageName, String label, int uid, boolean system) {
        super(packageName);
        this.packageName = packageName;
        this.label = label;
        this.uid = uid;
        this.system = system;
    }
}
