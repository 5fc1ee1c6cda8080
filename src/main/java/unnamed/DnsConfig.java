/*
 * Arrays.asList gives a fixed-size list, so adding or removing hosts throws.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

/** The core's bootstrap DNS hosts, kept outside the tunnel when local sites bypass it. */
public final class DnsConfig {
    public static final List<String> hosts = Arrays.asList("dns.service.example");
}
