/*
 * Runs one job of the service, chosen by kind, and relays results between threads. A job on the
 * executor does the slow network work and always posts a follow-up job to commandWorker with its
 * own token: 6 posts 4, and 7 posts 8. The results are therefore applied by jobs that run where
 * the other state jobs run. The cast of value must match the kind that was posted, or it throws
 * ClassCastException. Kinds that need neither token nor value use the short constructor, which
 * sets 0 and null, and unknown kinds do nothing.
 */
package unnamed;

import android.net.Network;

import co.melbenor.vpnhub.MelbenorVpnService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * The service's posted jobs, chosen by kind. On the state thread: 0 START, 1 stop (value is the
 * reason), 2 RECONNECT, 3 lease due, 4 lease answered, 5 network event / refresh, 8 server address
 * resolved. On the executor: 6 the lease call, 7 resolving the server's host.
 */
public final class ServiceRunnable implements Runnable {
    public final MelbenorVpnService service;
    public final int kind;
    /**
     * Carried unchanged from a job to the job it posts, so an answer can be matched against the
     * state current when it arrives; kind 8 compares it with connectGeneration.
     */
    public final long token;
    public final Object value;

    public ServiceRunnable(MelbenorVpnService service, int kind) {
        this(service, kind, 0L, null);
    }

    public ServiceRunnable(MelbenorVpnService service, int kind, long token, Object value) {
        this.service = service;
        this.kind = kind;
        this.token = token;
        this.value = value;
    }

    @Override
    public final void run() {
        MelbenorVpnService service = this.service;
        switch (this.kind) {
            case 0:
                service.start();
                return;
            case 1:
                service.stopWithReason((String) this.value);
                return;
            case 2:
                // Ignored unless the service is running with a profile loaded, so a reconnect
                // posted after a stop does nothing.
                if (MelbenorVpnService.running && service.profile != null) {
                    service.reconnect("manual");
                }
                return;
            case 3:
                service.requestLease(this.token);
                return;
            case 4:
                service.leaseAnswered(this.token, (LeaseOutcome) this.value);
                return;
            case 5:
                // networkEventId is incremented before the task is built, so each event hands
                // VpnTask a new, larger id.
                new VpnTask(++service.networkEventId, service, 6).run();
                return;
            case 6: {
                LeaseRequest request = (LeaseRequest) this.value;
                // Both stay at their defaults when anything throws, such as a missing enrollment,
                // a null resume entry making getBytes throw, or a failed request, so the outcome
                // reads as no answer.
                boolean denied = false;
                VpnProfile profile = null;
                try {
                    EncryptedStore store = new EncryptedStore(service);
                    String deviceToken = new JSONObject(store.load("enrollment")).getString("deviceToken");
                    HttpRequest httpRequest = VpnHelpers.buildConnectionRequest(request.action, deviceToken,
                            store.load("resume").getBytes(StandardCharsets.UTF_8));
                    // Over the underlying network, so recovery works while the tunnel is down
                    Response response = VpnHelpers.buildHttpClient(service.currentNetwork().getSocketFactory()).execute(httpRequest);
                    try {
                        // A refusal is final; a server error, like no answer, is retried
                        denied = response.code() >= 400 && response.code() < 500;
                        // Only a 2xx body is parsed. Any other code outside 400 to 499, such as
                        // 302 or 503, leaves denied false and profile null, the same as no answer.
                        // For example, 403 gives denied, 503 gives no answer, and 200 gives a
                        // profile.
                        if (response.isSuccessful()) {
                            profile = ProfileParser.parse(response.body().string());
                        }
                    } finally {
                        // Closed even when parsing throws; that exception then reaches the catch
                        // below with denied still false.
                        response.close();
                    }
                } catch (Exception e) {
                    // no answer
                }
                // Always posted, whether the outcome is a refusal, no answer or a profile, so
                // leaseAnswered runs on the state thread with the lease job's token.
                service.commandWorker.execute(new ServiceRunnable(service, 4, this.token, new LeaseOutcome(request, denied, profile)));
                return;
            }
            case 7: {
                String address = null;
                try {
                    // An external profile has no host; a lookup of null would answer the loopback address.
                    for (InetAddress candidate : service.profile.host == null ? new InetAddress[0]
                            : ((Network) this.value).getAllByName(service.profile.host)) {
                        // Only an IPv4 address is taken; a host with only IPv6 addresses leaves
                        // address null.
                        if (candidate instanceof Inet4Address) {
                            address = candidate.getHostAddress();
                            break;
                        }
                    }
                } catch (Exception e) {
                    // the core starts without an address
                }
                // Always posted, even with a null address after a failed lookup, so the start goes
                // on.
                service.commandWorker.execute(new ServiceRunnable(service, 8, this.token, address));
                return;
            }
            case 8: {
                VpnProfile profile = service.profile;
                // A result whose token is not the current connectGeneration is ignored, for
                // example token 4 after a newer connect made it 5; a null address is ignored too.
                if (this.token == service.connectGeneration && profile != null && this.value != null) {
                    profile.resolvedAddress = (String) this.value;
                    service.expectedIp = profile.resolvedAddress;
                }
                // Runs whether the address was applied, stale or null, and is given the lookup's
                // token.
                new VpnTask(this.token, service, 2).run();
                return;
            }
            default:
        }
    }
}
