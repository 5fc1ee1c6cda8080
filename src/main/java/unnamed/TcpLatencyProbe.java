/*
 * Measures the TCP connect time to one host on port 24443 over a given network, trying three
 * times. Returns a map with nodeId, a median latencyMs, the count of successful samples and kind
 * "tcp", as a Callable result.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public final class TcpLatencyProbe implements Callable {
    public final String nodeId;
    public final ConnectivityManager connectivityManager;
    public final Network network;
    public final String host;

    public TcpLatencyProbe(String nodeId, ConnectivityManager connectivityManager, Network network, String host) {
        this.nodeId = nodeId;
        this.connectivityManager = connectivityManager;
        this.network = network;
        this.host = host;
    }

    @Override
    public final Object call() {
        ArrayList samples = new ArrayList();
        for (int attempt = 0; attempt < 3; attempt++) {
            // An attempt runs only when RelayProbe.hasNoVpnTransport returns true for the manager.
            // Otherwise it adds no sample.
            if (RelayProbe.hasNoVpnTransport(connectivityManager)) {
                try {
                    Socket socket = network.getSocketFactory().createSocket();
                    try {
                        long start = SystemClock.elapsedRealtime();
                        // A connect that fails or exceeds 1500 ms is swallowed by the outer catch,
                        // so that attempt adds no sample.
                        socket.connect(new InetSocketAddress(host, 24443), 1500);
                        long elapsed = SystemClock.elapsedRealtime() - start;
                        // Clamping to 1 keeps a sub-millisecond connect as a positive sample.
                        if (elapsed < 1) {
                            elapsed = 1;
                        }
                        samples.add(Long.valueOf(elapsed));
                    } catch (Throwable connectError) {
                        Closeables.closeFinally(socket, connectError);
                        throw connectError;
                    }
                    socket.close();
                } catch (Throwable unused) {
                }
            }
        }
        Pair pair = new Pair("nodeId", nodeId);
        ArrayList positive = new ArrayList();
        Iterator it = samples.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (((Number) next).longValue() > 0) {
                positive.add(next);
            }
        }
        // Median of the measured connect times, only with at least two samples
        List listSorted = ListUtils.sorted(positive);
        // Example: samples 40, 12, 25 sort to 12, 25, 40 and index 3/2 = 1 gives 25. With two
        // samples, 12 and 40, index 1 gives 40. With fewer than two samples, latencyMs is null.
        // The samples field counts successful connects, not attempts.
        return JsonUtils.mapOf(new Pair[]{pair, new Pair("latencyMs", listSorted.size() < 2 ? null : (Long) listSorted.get(listSorted.size() / 2)), new Pair("samples", Integer.valueOf(samples.size())), new Pair("kind", "tcp")});
    }
}
