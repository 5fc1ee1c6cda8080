/*
 * Holds the four lease identifiers; source stays null until attachSource stores the raw JSON, and
 * a later call overwrites it.
 */
package unnamed

/** The lease identity: which lease on which node, for which user and device. */
class Session(
    @JvmField val leaseId: String,
    @JvmField val nodeId: String,
    @JvmField val userId: String,
    @JvmField val deviceId: String,
) {
    /** The raw JSON the session was made from, when it came from one. */
    @JvmField var source: String? = null

    fun attachSource(rawJson: String) {
        source = rawJson
    }
}
