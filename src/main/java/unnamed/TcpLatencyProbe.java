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

/**
 * Measures TCP connect time to host on port 24443 over the given network, with three attempts.
 */
public final class TcpLatencyProbe implements Callable {
    public final String nodeId;
    public final ConnectivityManager connectivityManager;
    public final Network network;
    public final String host;

    public TcpLatencyProbe(String str, ConnectivityManager connectivityManager, Network network, String str2) {
        this.nodeId = str;
        this.connectivityManager = connectivityManager;
        this.network = network;
        this.host = str2;
    }

    @Override
    public final Object call() {
        ConnectivityManager connectivityManager = this.connectivityManager;
        String str = this.nodeId;
        Network network = this.network;
        String str2 = this.host;
        ArrayList arrayList = new ArrayList();
        for (int attempt = 0; attempt < 3; attempt++) {
            // An attempt is made only while hasNoVpnTransport returns true.
            if (RelayProbe.hasNoVpnTransport(connectivityManager)) {
                try {
                    Socket socket = network.getSocketFactory().createSocket();
                    try {
                        long jElapsedRealtime = SystemClock.elapsedRealtime();
                        // Each connect gives up after 1500 ms.
                        socket.connect(new InetSocketAddress(str2, 24443), 1500);
                        long jElapsedRealtime2 = SystemClock.elapsedRealtime() - jElapsedRealtime;
                        // A connect under 1 ms is counted as 1, so the > 0 filter below keeps it.
                        if (jElapsedRealtime2 < 1) {
                            jElapsedRealtime2 = 1;
                        }
                        arrayList.add(Long.valueOf(jElapsedRealtime2));
                    } catch (Throwable connectError) {
                        Closeables.closeFinally(socket, connectError);
                        throw connectError;
                    }
                    socket.close();
                } catch (Throwable unused) {
                }
            }
        }
        Pair pair = new Pair("nodeId", str);
        ArrayList arrayList2 = new ArrayList();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (((Number) next).longValue() > 0) {
                arrayList2.add(next);
            }
        }
        // Median of the measured connect times, only with at least two samples
        List listSorted = ListUtils.sorted(arrayList2);
        // For an even count, size/2 takes the upper middle, e.g. [10, 20] gives 20. Three samples
        // [30, 10, 20] give 20. "samples" counts successful connects, not attempts.
        return JsonUtils.mapOf(new Pair[]{pair, new Pair("latencyMs", listSorted.size() < 2 ? null : (Long) listSorted.get(listSorted.size() / 2)), new Pair("samples", Integer.valueOf(arrayList.size())), new Pair("kind", "tcp")});
    }
}
