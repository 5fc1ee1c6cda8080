/*
 * Mutable fields, filled in after construction rather than through a constructor. resolvedAddress
 * is set later, when the host lookup for the current connect answers.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A profile to connect with: a leased server (lease, node, host, expiry, core config) or an
 * imported external profile (profileId, profileName, core config). Built by ProfileParser.
 */
public final class VpnProfile {
    /** The known node ids, each with its relay address; bern has none. */
    public static final Map nodes = new LinkedHashMap(RelayProbe.servers);
    /** Read only to load the class; the same map. */
    public static final Map profiles = nodes;

    static {
        // Runs after nodes has copied RelayProbe.servers, so bern comes last. If servers already
        // held bern, its relay becomes null and it keeps its position.
        nodes.put("bern", null);
    }

    public String leaseId;
    public String nodeId;
    public String host;
    /** The server's address, which is also the expected exit address; null until known. */
    public String resolvedAddress;
    /** Lease end, epoch ms. */
    public long expiresAt;
    /** Core configuration, JSON text. */
    public String config;
    public String fallbackConfig;
    public String profileId;
    public String profileName;
}
