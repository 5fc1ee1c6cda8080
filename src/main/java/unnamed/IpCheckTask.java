/*
 * Runs one of two background jobs, chosen by taskId, and posts the outcome to the activity's UI
 * thread through a DeliverTask that wraps the BridgeCallback. Job 0 returns the relay probe result
 * map. Any other id finds the public address of the device's first non-VPN internet network and
 * maps it to a country code using the bundled geo index. The country lookup holds SharedState.LOCK
 * while it reads and writes the three cache fields in SharedState, so concurrent runs see a
 * consistent cache.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import co.melbenor.vpnhub.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class IpCheckTask implements Runnable {
    /**
     * Selects the job in run. The value 0 probes relays, and any other value runs the country
     * lookup.
     */
    public final int taskId;
    public final MainActivity activity;
    public final BridgeCallback result;

    public IpCheckTask(MainActivity activity, BridgeCallback bridgeCallback, int i) {
        this.taskId = i;
        this.activity = activity;
        this.result = bridgeCallback;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                // Probes the relays; on failure an empty item list is delivered instead
                Object value;
                try {
                    RelayProbe relayProbe = RelayProbe.INSTANCE;
                    Context applicationContext = activity.getApplicationContext();
                    // getClass throws NullPointerException on a null context, which here turns
                    // into a Failure instead of a crash.
                    applicationContext.getClass();
                    value = relayProbe.probeRelays(applicationContext);
                } catch (Throwable th) {
                    // Any Throwable, errors included, becomes a Failure, so the callback is
                    // always answered.
                    value = new Failure(th);
                }
                if (ResultUtils.exceptionOrNull(value) != null) {
                    value = JsonUtils.mapOf(new Pair[]{new Pair("items", EmptyItemList.INSTANCE), new Pair("reason", "unavailable")});
                }
                // The cast holds for the probe's own result and for the fallback map built just
                // above.
                Map map = (Map) value;
                // The map reaches the callback on the activity's UI thread, not on this worker
                // thread.
                activity.runOnUiThread(new DeliverTask(result, map, 1));
                break;
            default:
                // Resolves the public address of the active non-VPN network and looks it up in the bundled geo data
                Context applicationContext = activity.getApplicationContext();
                applicationContext.getClass();
                // Stays null when no suitable network exists, when the network has no description,
                // or when any step fails. Null is then what gets delivered.
                String country = null;
                // Concurrent lookups run one at a time. A caller that waited here can then be
                // served from the entry the previous caller just stored.
                synchronized (SharedState.LOCK) {
                    Object outcome = null;
                    try {
                        ConnectivityManager connectivityManager = applicationContext.getSystemService(ConnectivityManager.class);
                        Network[] allNetworks = connectivityManager.getAllNetworks();
                        allNetworks.getClass();
                        int length = allNetworks.length;
                        int index = 0;
                        Network network = null;
                        // First network with internet capability that is not a VPN
                        while (true) {
                            if (index >= length) {
                                break;
                            }
                            Network candidate = allNetworks[index];
                            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(candidate);
                            // Networks whose capabilities are null are skipped.
                            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                network = candidate;
                                break;
                            }
                            index++;
                        }
                        if (network != null) {
                            // The description string is the cache key. A null description gives a
                            // null country with no request made.
                            String networkKey = VpnUtils.describeNetwork(connectivityManager, network);
                            if (networkKey == null) {
                                outcome = null;
                            } else {
                                // A result for the same network is reused for up to a minute
                                if (networkKey.equals(SharedState.cachedNetworkKey) && SystemClock.elapsedRealtime() - SharedState.cachedAt < 60000) {
                                    outcome = SharedState.cachedCountryCode;
                                } else {
                                    // The key and timestamp are stamped before the request. If the
                                    // request throws, the entry stays null for this key until the
                                    // minute passes.
                                    SharedState.cachedCountryCode = null;
                                    SharedState.cachedNetworkKey = networkKey;
                                    SharedState.cachedAt = SystemClock.elapsedRealtime();
                                    // Opening the connection through this Network sends the
                                    // request over that network and not over the VPN, so the
                                    // address returned is the one outside the tunnel.
                                    URLConnection urlConnection = network.openConnection(new URL("https://api.ipify.org"));
                                    urlConnection.getClass();
                                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
                                    String publicAddress;
                                    try {
                                        httpsURLConnection.setConnectTimeout(4000);
                                        httpsURLConnection.setReadTimeout(4000);
                                        // With redirects off, a 3xx reply counts as non-200 and
                                        // fails the check.
                                        httpsURLConnection.setInstanceFollowRedirects(false);
                                        if (httpsURLConnection.getResponseCode() != 200) {
                                            throw new IllegalStateException("Check failed.");
                                        }
                                        InputStream inputStream = httpsURLConnection.getInputStream();
                                        try {
                                            // Reads at most 65 bytes of the reply
                                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                            // Bytes are read one at a time until 65 bytes have
                                            // arrived or the stream ends. This caps how much of an
                                            // unexpected reply is buffered.
                                            while (buffer.size() < 65) {
                                                int read = inputStream.read();
                                                if (read < 0) {
                                                    break;
                                                }
                                                buffer.write(read);
                                            }
                                            byte[] bytes = buffer.toByteArray();
                                            bytes.getClass();
                                            Charset charset = Encodings.DEFAULT;
                                            publicAddress = Strings.trim(new String(bytes, charset)).toString();
                                        } catch (Throwable readError) {
                                            // The stream is closed on the error path here and on
                                            // the success path below.
                                            Closeables.closeFinally(inputStream, readError);
                                            throw readError;
                                        }
                                        Closeables.closeFinally(inputStream, null);
                                    } catch (Throwable requestError) {
                                        // The connection is disconnected both before rethrowing
                                        // and after a successful read.
                                        httpsURLConnection.disconnect();
                                        throw requestError;
                                    }
                                    httpsURLConnection.disconnect();
                                    if (publicAddress.length() > 64 || !Pattern.compile("[0-9.]{7,15}").matcher(publicAddress).matches()) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    // The whole index asset is read into memory on every uncached
                                    // lookup.
                                    InputStream indexStream = applicationContext.getAssets().open("geodata/index.bin");
                                    byte[] allBytes;
                                    try {
                                        indexStream.getClass();
                                        allBytes = VpnHelpers.readAllBytes(indexStream);
                                    } catch (Throwable assetError) {
                                        Closeables.closeFinally(indexStream, assetError);
                                        throw assetError;
                                    }
                                    indexStream.close();
                                    // For a dotted numeric literal this yields its 4 address
                                    // bytes, which lookupCountryCode searches in the index.
                                    byte[] address = InetAddress.getByName(publicAddress).getAddress();
                                    address.getClass();
                                    String countryCode = VpnUtils.lookupCountryCode(allBytes, address);
                                    // The value is stored only if the network still has the same
                                    // description as when the request started. Otherwise cachedCountryCode
                                    // keeps the null set above.
                                    if (VpnHelpers.objectsEqual(VpnUtils.describeNetwork(connectivityManager, network), networkKey)) {
                                        SharedState.cachedCountryCode = countryCode;
                                    }
                                    // The field is read back, so the outcome is null when the
                                    // network changed while the request was running.
                                    outcome = SharedState.cachedCountryCode;
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // A Failure outcome leaves country as null.
                        outcome = new Failure(th);
                    }
                    if (!(outcome instanceof Failure)) {
                        country = (String) outcome;
                    }
                }
                // The result is posted only after the lock has been released.
                activity.runOnUiThread(new DeliverTask(result, country, 2));
                break;
        }
    }
}
