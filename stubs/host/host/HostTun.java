// Stand-in for the device's tun behind android.net.VpnService.Builder (under Robolectric establish()
// returns null and addDisallowedApplication throws): establish() returns the read end of a pipe (the
// write end, traffic, is what the device's apps send into the tunnel) and puts the VPN network (netId
// NET_ID, with VPN transport and internet) into the connectivity manager, replacing the previous one; the
// network disappears once its tunnel is closed. The apps excluded from the last tunnel are recorded.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(VpnService.Builder.class)
public class HostTun {
    public static final int NET_ID = 100;
    /** The apps excluded from the last tunnel. */
    public static volatile List<String> disallowed = new ArrayList<>();
    /** The write end of the last tunnel. */
    public static volatile ParcelFileDescriptor traffic;
    /** How many tunnels have been opened. */
    public static volatile int opened;
    private static volatile ParcelFileDescriptor current;

    @RealObject private VpnService.Builder builder;
    private final List<String> excluded = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        excluded.add(packageName);
        return builder;
    }

    /**
     * Never returns null, unlike VpnService.Builder.establish, which does when the app is not
     * prepared or its permission was revoked.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(NET_ID);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, true));
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        disallowed = excluded;
        traffic = pipe[1];
        current = pipe[0];
        opened++;
        Thread watch = new Thread(() -> {
            while (pipe[0].getFileDescriptor().valid()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Only the newest tunnel takes its network away when it closes, so closing an older
            // pipe after a newer establish() leaves the newer network in place; the watcher
            // notices the close within about 50 ms.
            if (current == pipe[0]) shadowOf(cm).removeNetwork(vpn);
            try {
                pipe[1].close();
            } catch (IOException e) {
                // already closed
            }
        }, "host-tun");
        watch.setDaemon(true);
        watch.start();
        return pipe[0];
    }
}
