/*
 * Holds the always-on VPN setting and derives one mode string from it.
 */
package unnamed

/** Android's always-on VPN setting for this app; lockdown blocks traffic outside the VPN. */
class AlwaysOnState(enabled: Boolean, @JvmField val lockdown: Boolean) {
    @JvmField val alwaysOn = enabled

    /** The mode as one value, so a change of it can be noticed. */
    @JvmField val value = systemMode()

    /**
     * Lockdown comes first: lockdown true gives "lockdown" even when enabled is false.
     */
    fun systemMode() = if (lockdown) "lockdown" else if (alwaysOn) "always_on" else "off"

    fun toMap(): Map<String, Any> = linkedMapOf("alwaysOn" to alwaysOn, "lockdown" to lockdown)
}
