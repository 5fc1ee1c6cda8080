/*
 * Each constant stores its exact meta-data name in key; lookups match that text verbatim, so
 * renaming a constant does not change them.
 */
package unnamed;

/** Manifest meta-data names read by VpnUtils.readAppMetadata. */
public enum MetaKeys {
    CORE_SHA256("co.melbenor.vpnhub.CORE_SHA256"),
    CORE_SHA256_FALLBACK("core_sha256"),
    GEO_CHECKSUM("co.melbenor.vpnhub.GEO_CHECKSUM"),
    GEO_TAG("co.melbenor.vpnhub.GEO_TAG"),
    RELEASE_CHANNEL("co.melbenor.vpnhub.RELEASE_CHANNEL"),
    RELEASE_CHANNEL_FALLBACK("release_channel");

    public final String key;

    MetaKeys(String key) {
        this.key = key;
    }
}
