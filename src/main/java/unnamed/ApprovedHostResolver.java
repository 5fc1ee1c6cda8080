package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Resolves only the approved control host, always to the same fixed address unless the
 * vpnhub.controlAddress setting gives another.
 */
public final class ApprovedHostResolver implements DnsResolver {
  @Override
  public List lookup(String hostname) throws UnknownHostException {
    // Any other hostname is refused, so this resolver never consults the system DNS.
    if (!hostname.equals("vpn.example")) {
      throw new UnknownHostException("Unapproved control host");
    }
    // A test host points the address at this machine through this setting (an address literal).
    String address = System.getProperty("vpnhub.controlAddress");
    if (address != null) {
      return AtomicHelper.toList(InetAddress.getByName(address));
    }
    // getByAddress performs no lookup, and the four bytes form an IPv4 address.
    return AtomicHelper.toList(InetAddress.getByAddress(
        new byte[] {
          107,
          (byte) 189,
          19,
          (byte) 156
        }));
  }
}
