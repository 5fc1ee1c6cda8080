/*
 * Measures TCP latency from the active network to a fixed set of relay servers. The result is a
 * map with checkedAt and items, or with an empty items list and a reason. No probe runs while the
 * app's VPN service is running or any network has VPN transport. A result is cached in static
 * fields for two minutes per network key. probeRelays is synchronized on the instance, so callers
 * of INSTANCE wait for one probe instead of racing on the cache.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import co.melbenor.vpnhub.MelbenorVpnService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class RelayProbe {
   public static final RelayProbe INSTANCE = new RelayProbe();
   // A test host points the relays at this machine through this setting (the address up to its last part).
   static final String net = System.getProperty("vpnhub.relayNet", "203.0.113.");
   /**
    * Five named targets, each probed once per uncached run.
    */
   public static final Map servers = JsonUtils.toMap(new Pair("amsterdam", net + "1"), new Pair("utah", net + "2"),
         new Pair("london", net + "3"), new Pair("singapore", net + "4"), new Pair("sydney", net + "5"));
   public static Map cachedResult;
   public static String cachedNetworkKey;
   public static long cachedAt;

   /**
    * True only when the service is not running and no network reports VPN transport; a single VPN
    * network is enough to return false.
    */
   public static final boolean hasNoVpnTransport(ConnectivityManager manager) {
      String tag = MelbenorVpnService.TAG;
      if (!MelbenorVpnService.running) {
         Network[] networks = manager.getAllNetworks();
         networks.getClass();
         int count = networks.length;
         int index = 0;

         while (true) {
            if (index >= count) {
               return true;
            }

            Network network = networks[index];
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
               break;
            }

            ++index;
         }
      }

      return false;
   }

   public final synchronized Map probeRelays(Context context) throws InterruptedException, ExecutionException {
      ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
      if (!hasNoVpnTransport(manager)) {
         return JsonUtils.toMap(new Pair("items", EmptyList.INSTANCE), new Pair("reason", "vpn_active"));
      }

      Network activeNetwork = manager.getActiveNetwork();
      if (activeNetwork == null) {
         return JsonUtils.toMap(new Pair("items", EmptyList.INSTANCE), new Pair("reason", "offline"));
      }

      // A network without a key is reported as offline, the same as having no active network.
      String networkKey = VpnUtils.networkKey(manager, activeNetwork);
      if (networkKey == null) {
         return JsonUtils.toMap(new Pair("items", EmptyList.INSTANCE), new Pair("reason", "offline"));
      }

      // Results for the same network are reused for two minutes
      if (networkKey.equals(cachedNetworkKey) && SystemClock.elapsedRealtime() - cachedAt < 120000L) {
         Map cached = cachedResult;
         if (cached != null) {
            return cached;
         }
      }

      // Two threads bound how many probes run at once. Results are gathered in map-entry order,
      // and get blocks on each in turn, rethrowing a probe's failure as ExecutionException.
      ExecutorService executor = Executors.newFixedThreadPool(2);
      ArrayList results;
      try {
         Map targets = servers;
         ArrayList futures = new ArrayList<>(targets.size());
         for (Map.Entry entry : (Set<Map.Entry>) targets.entrySet()) {
            String name = (String) entry.getKey();
            String address = (String) entry.getValue();
            futures.add(executor.submit(new TcpLatencyProbe(name, manager, activeNetwork, address)));
         }

         results = new ArrayList<>(CollectionHelpers.sizeOf(futures));
         int size = futures.size();
         int index = 0;
         while (index < size) {
            Object future = futures.get(index);
            index++;
            results.add((Map) ((Future) future).get());
         }
      } finally {
         // shutdownNow interrupts probes still running when a get throws.
         executor.shutdownNow();
      }

      // The conditions are checked again after probing. If a VPN came up or the network or its key
      // changed meanwhile, the results are dropped and the cache is left as it was.
      if (hasNoVpnTransport(manager) && VpnHelpers.objectsEqual(manager.getActiveNetwork(), activeNetwork)
            && VpnHelpers.objectsEqual(VpnUtils.networkKey(manager, activeNetwork), networkKey)) {
         Long checkedAt = System.currentTimeMillis();
         // A fixed bern entry with a null latency is appended after the measured items.
         ArrayList items = ListHelpers.plus(results,
               (Serializable) JsonUtils.toMap(new Pair("nodeId", "bern"), new Pair("latencyMs", null), new Pair("kind", "relay")));
         Map result = JsonUtils.toMap(new Pair("checkedAt", checkedAt), new Pair("items", items));
         cachedNetworkKey = networkKey;
         cachedAt = SystemClock.elapsedRealtime();
         cachedResult = result;
         return result;
      }

      return JsonUtils.toMap(new Pair("items", EmptyList.INSTANCE), new Pair("reason", "network_changed"));
   }
}
