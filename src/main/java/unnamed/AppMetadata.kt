/*
 * Holds build metadata, a message channel's parts or a regex match, depending on which constructor
 * built it. The fields of the other roles stay null.
 */
package unnamed

import java.util.regex.Matcher

/**
 * One class, three roles: the app's build metadata (coreSha256, releaseChannel, nativeLibraryDir),
 * a named message channel (messenger, name, codec, handler), and a regex match (matcher, groups,
 * groupValues).
 */
class AppMetadata(
    @JvmField val coreSha256: String? = null,
    @JvmField val releaseChannel: String? = null,
    @JvmField val nativeLibraryDir: String? = null,
) {
    @JvmField var messenger: MessageSender? = null
    @JvmField var name: String? = null
    @JvmField var codec: Any? = null
    @JvmField var handler: DecodeState? = null
    @JvmField var matcher: Matcher? = null
    @JvmField var groups: MatchGroups? = null
    @JvmField var groupValues: Groups? = null

    /**
     * The primary constructor runs first, so the three metadata fields are null on a channel
     * object.
     */
    constructor(messenger: MessageSender, name: String, codec: Any?) : this() {
        this.messenger = messenger
        this.name = name
        this.codec = codec
    }

    constructor(matcher: Matcher) : this() {
        this.matcher = matcher
        // groups is created once here from the matcher; groupValues is left null by this
        // constructor.
        this.groups = MatchGroups(matcher)
    }

    /** Incoming messages of this channel go to handler. */
    fun setMessageHandler(handler: DecodeState?) {
        this.handler = handler
    }
}
