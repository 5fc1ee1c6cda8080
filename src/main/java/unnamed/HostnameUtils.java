/*
 * Detects and canonicalises IP address literals without resolving host names.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kotlin.text.Regex;

public final class HostnameUtils {
    /** Looks like an IPv6 or IPv4 literal. */
    public static final Regex ADDRESS_PATTERN = new Regex("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    /**
     * The canonical text of an IP literal (IPv6 with or without brackets), or null. Only literals
     * reach InetAddress: with brackets it rejects anything else instead of looking it up.
     */
    public static String normalize(String host) {
        try {
            // A colon marks IPv6, so "::1" is wrapped as "[::1]" before parsing, while an already
            // bracketed host passes as is.
            if (host.indexOf(':') >= 0) {
                return InetAddress.getByName(host.startsWith("[") ? host : "[" + host + "]").getHostAddress();
            }
            // Without a colon, the host reaches InetAddress only if Closeables.isValid accepts it;
            // otherwise the result is null.
            return Closeables.isValid(host) ? InetAddress.getByName(host).getHostAddress() : null;
        } catch (UnknownHostException e) {
            // A malformed literal ends here as null rather than as an exception.
            return null;
        }
    }
}
