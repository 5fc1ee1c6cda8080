/*
 * Resolves names through the platform resolver and returns, as a list, every address that
 * InetAddress.getAllByName finds.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public final class SystemDnsResolver implements DnsResolver {
  @Override
  public List lookup(String hostname) throws UnknownHostException {
    Singleton singleton = Singleton.INSTANCE;
    try {
      InetAddress[] allByName = InetAddress.getAllByName(hostname);
      return ByteArrays.asList(allByName);
    } catch (NullPointerException e) {
      // A NullPointerException from the platform lookup is rethrown as UnknownHostException with
      // the original as its cause, so callers handle a single exception type.
      UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of ".concat(hostname));
      unknownHostException.initCause(e);
      throw unknownHostException;
    }
  }

  public DnsCall newCall(DnsRequest request) {
    Singleton singleton = Singleton.INSTANCE;
    // Builds a DNS call with the default protocols and no event listener.
    return new DnsCall(Protocols.DEFAULT, EventListenerFactory.NONE, request);
  }

  @Override
  public String toString(){
    return "Dns.SYSTEM";
  }
}
