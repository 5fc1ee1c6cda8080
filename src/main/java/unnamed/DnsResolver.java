/*
 * Host lookups: lookup maps a name to a list or throws UnknownHostException, and newCall wraps a
 * request in a LookupCall on the shared scheduler.
 */
package unnamed;

import java.net.UnknownHostException;
import java.util.List;

public interface DnsResolver {
    public static final SystemDnsResolver SYSTEM = new SystemDnsResolver();

    default LookupCall newCall(LookupRequest request) {
        return new LookupCall(TaskScheduler.SHARED, this, request);
    }

    List lookup(String str) throws UnknownHostException;
}
