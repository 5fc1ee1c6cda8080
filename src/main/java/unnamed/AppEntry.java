package unnamed;

/** An installed app as the routing list shows it. */
public final class AppEntry {
    public final String packageName;
    public final String label;
    public final int uid;
    public final boolean system;

    public AppEntry(String packageName, String label, int uid, boolean system) {
        this.packageName = packageName;
        this.label = label;
        this.uid = uid;
        this.system = system;
    }
}
