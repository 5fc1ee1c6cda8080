/*
 * An immutable holder. countryCode is a plain constructor parameter exposed as the field country,
 * and every property is a @JvmField, so Java reads them as fields without getters.
 */
package unnamed

import android.net.Network
import org.json.JSONArray

/**
 * The underlying network's side: the country of its public address, that country's rules, and
 * the bootstrap hosts to keep outside the tunnel.
 */
class ExitNodeInfo(
    countryCode: String,
    @JvmField val rules: JSONArray,
    @JvmField val underlyingNetwork: Network,
    @JvmField val underlyingId: String,
    @JvmField val interfaceName: String,
    @JvmField val source: String,
    @JvmField val exclusions: List<String>,
) {
    @JvmField val country = countryCode
}
