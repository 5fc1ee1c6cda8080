/*
 * Immutable value filled once by the constructor, with no validation. A digest in upper case or a
 * full URL would be stored as given, and the size and digest only describe the expected download.
 */
package unnamed;

/**
 * One update manifest. sha256 is lowercase hex; url is a path on the update host
 * (/acme/vpn-hub/releases/android-N.apk), not a full URL.
 */
public final class UpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final String notes;
    public final long size;
    public final String sha256;
    public final String url;

    public UpdateInfo(long versionCode, String versionName, String notes, long size, String sha256, String url) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.notes = notes;
        this.size = size;
        this.sha256 = sha256;
        this.url = url;
    }
}
