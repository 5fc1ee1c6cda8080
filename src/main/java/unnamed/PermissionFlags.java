/*
 * Both flags default to false until set.
 */
package unnamed;

/**
 * The two halves of the VPN-consent handshake: consent was granted, and the activity is resumed.
 */
public final class PermissionFlags {
    public boolean resumed;
    public boolean permissionGranted;
}
