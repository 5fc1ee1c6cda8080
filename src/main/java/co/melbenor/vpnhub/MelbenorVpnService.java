/*
 * Runs the device VPN as a state machine driven from one thread. START, STOP, RECONNECT, revoke
 * and network changes all become tasks on commandWorker, and updateState moves the session through
 * setup_required, verifying, connected, recovering, blocked, error and disconnected. A session
 * opens the tunnel and the core in startCore, then checks them with probes on executor. Two
 * counters keep late work from acting: connectGeneration for connect attempts and checks, and
 * leaseToken for lease calls. Every reset bumps them. The lease is renewed on a timer, and after a
 * start without a profile it is recovered from the encrypted resume record.
 */
package co.melbenor.vpnhub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import io.nekohasekai.libbox.CommandServer;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.AppRouting;
import unnamed.ConnectionStats;
import unnamed.ConnectivityProbe;
import unnamed.EncryptedStore;
import unnamed.ExitNodeInfo;
import unnamed.LeaseOutcome;
import unnamed.LeaseRequest;
import unnamed.LeaseRunnable;
import unnamed.LeaseTimer;
import unnamed.RetryLimiter;
import unnamed.ServiceRunnable;
import unnamed.Session;
import unnamed.TimeGuard;
import unnamed.TrafficMeter;
import unnamed.VpnHelpers;
import unnamed.VpnProfile;
import unnamed.VpnTask;
import unnamed.VpnUtils;

/**
 * The VPN: a tunnel with the stored app routing, the core on top of it, a check of the exit
 * address through the VPN network, and the lease kept alive with the control server. Every state
 * change runs on commandWorker; blocking work (probes, lookups, lease calls) runs on executor.
 */
public final class MelbenorVpnService extends VpnService {
    public static final String TAG = "MelbenorVpnService";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so an
     * older instance's destroy does not clear a newer one.
     */
    public static volatile MelbenorVpnService instance;
    /**
     * True from the start path of onStartCommand until stopWithReason or onDestroy. updateState
     * posts the notification only while it is set, and requestLease, attemptReconnect and
     * revalidate give up once it is false.
     */
    public static volatile boolean running;
    /** The profile handed over by MainActivity before START; taken (and cleared) by the service. */
    public static volatile VpnProfile pendingProfile;
    /**
     * Static so the state and its reason stay readable after the service is gone; both are written
     * only through updateState.
     */
    public static volatile String state;
    public static volatile String reason;
    public static volatile String nodeId;
    /** The status map at the last stop, the base of the status while no service runs. */
    public static volatile Map lastStatus = new LinkedHashMap();

    /** Results that blocking work posts after the service is gone are dropped. */
    public final ScheduledExecutorService commandWorker = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());
    /**
     * A cached pool, so a slow lease call does not wait behind a probe; onDestroy interrupts
     * whatever still runs with shutdownNow.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final ConnectionStats stats = new ConnectionStats();
    /** The health of the running core is its failed checks. */
    public final ConnectionStats healthMonitor = stats;
    public final TimeGuard timeGuard = new TimeGuard();
    /**
     * A limit of 0 ms; deferCheck reads its deferUntil to decide when the next check may run.
     */
    public final RetryLimiter retryPolicy = new RetryLimiter(0L);
    /** One address refresh per 30 s; when refused the core starts with the profile as it is. */
    public final RetryLimiter retryLimiter = new RetryLimiter(30000L);
    public final TrafficMeter trafficMeter = new TrafficMeter();
    public final long[] trafficHistory = new long[3];
    /**
     * Holds the lease's renewal deadline on the elapsedRealtime clock; scheduleLeaseCheck waits
     * until its dueAt, and a failed recovery moves its retryAt 20 s ahead.
     */
    public final LeaseTimer leaseTimer = new LeaseTimer();
    /**
     * Passed to every ConnectivityProbe that revalidate starts.
     */
    public final long probeTimeout = 10000L;

    public volatile VpnProfile profile;
    public volatile String profileId;
    public volatile String profileName;
    public volatile boolean connected;
    /**
     * True from onStartCommand until start() returns, including its early returns.
     */
    public volatile boolean starting;
    public volatile boolean startPending;
    /**
     * Allows one probe at a time; revalidate sets it and cancelPendingChecks clears it.
     */
    public volatile boolean probeInFlight;
    public volatile boolean reconnecting;
    /** Lease requests go to recover instead of renew once the lease has expired. */
    public volatile boolean recovering;
    /** Started by the system (always-on or a restart) rather than by the app. */
    public volatile boolean alwaysOn;
    /**
     * Bumped by every reconnect, stop and lease expiry. Tasks carry the value they were made with
     * and are ignored once it has moved on, as attemptReconnect, handleTimeout, deferCheck and
     * revalidate show.
     */
    public volatile long connectGeneration;
    /**
     * Incremented only by cancelPendingChecks.
     */
    public volatile long connectSequence;
    public volatile long networkEventId;
    /**
     * The lease counterpart of connectGeneration. requestLease and leaseAnswered drop work whose
     * token is not the current one, and reconnect(VpnProfile), start and stopWithReason move it
     * on.
     */
    public volatile long leaseToken;
    public volatile Future<?> reconnectFuture;
    public volatile Future<?> checkFuture;
    public volatile Future<?> leaseFuture;
    /** The lease call in flight, or the external profile's config for the whole session. */
    public volatile LeaseRequest leaseRequest;
    public volatile String lastError;
    /** The failure that holds the session blocked; a network change drops it and reconnects. */
    public volatile String pendingFailure;
    public volatile String systemCode;
    public volatile ParcelFileDescriptor tunInterface;
    public volatile AppRouting appliedRouting;
    public volatile CommandServer commandServer;
    public volatile String lastNetworkKey;
    public volatile String notificationText;
    public volatile Object lastAlwaysOnValue;
    public volatile ExitNodeInfo localNode;
    public volatile String localBypassState;
    // Written by ConnectionCheckTask on each successful check
    public volatile long handshakeMs;
    public volatile String connectedServer;
    public volatile Network activeNetwork;
    public volatile String currentServer;
    public volatile long connectedAt;
    // What the status reports as verified, copied when the state becomes connected
    public volatile Network verifiedNetwork;
    public volatile String expectedIp;
    public volatile String exitIp;
    public volatile long verifiedAt;

    /**
     * Both callbacks queue the same network-change task on commandWorker, so the change is handled
     * on the state thread and not on the system's callback thread.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            commandWorker.execute(new ServiceRunnable(MelbenorVpnService.this, 5));
        }

        @Override
        public void onLost(Network network) {
            commandWorker.execute(new ServiceRunnable(MelbenorVpnService.this, 5));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The channel must exist before startForeground posts notification 42 on the "vpn"
        // channel.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
        // The default request holds only networks that are not VPNs: the underlying ones.
        connectivityManager().registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as in a sticky restart by the system, falls through to the start path
        // below.
        String action = intent != null ? intent.getAction() : null;
        if ("co.melbenor.vpnhub.STOP".equals(action)) {
            commandWorker.execute(new ServiceRunnable(this, 1));
            // STOP is not sticky, so the system does not bring the service back after it stops
            // itself.
            return START_NOT_STICKY;
        }
        if ("co.melbenor.vpnhub.RECONNECT".equals(action)) {
            commandWorker.execute(new ServiceRunnable(this, 2));
            return START_STICKY;
        }
        // START from the app; the system's always-on start and a restart come without a profile
        if (!"co.melbenor.vpnhub.START".equals(action)) {
            alwaysOn = true;
        }
        notificationText = "Подключение…";
        // updateState later replaces this notification through the same id 42.
        startForeground(42, buildNotification(notificationText));
        starting = true;
        running = true;
        // The start itself runs on commandWorker, after any state task already queued there.
        commandWorker.execute(new ServiceRunnable(this, 0));
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // Queued like STOP, but with "revoked" as the reason.
        commandWorker.execute(new ServiceRunnable(this, 1, 0L, "revoked"));
    }

    @Override
    public void onDestroy() {
        // The callback is removed first, so no new network task is queued on a worker that is
        // about to shut down.
        connectivityManager().unregisterNetworkCallback(networkCallback);
        commandWorker.shutdownNow();
        executor.shutdownNow();
        running = false;
        // The core and tunnel are closed here as well, because tasks still queued on
        // commandWorker, a STOP among them, are discarded by shutdownNow.
        stopCore();
        closeTunnel();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** START on the state thread: the handed-over profile, else the stored session, else setup. */
    public void start() {
        try {
            // The handed-over profile is taken once, so a later START without one does not reuse
            // it.
            VpnProfile vpnProfile = pendingProfile;
            pendingProfile = null;
            if (vpnProfile != null) {
                reconnect(vpnProfile);
                return;
            }
            // A session already runs, so a second START changes nothing.
            if (profile != null) {
                return;
            }
            String resume = null;
            try {
                resume = new EncryptedStore(this).load("resume");
                // The record is only validated here. Any exception from loading or parsing clears
                // resume and leads to setup_required.
                VpnUtils.parseSession(resume);
            } catch (Exception e) {
                resume = null;
            }
            if (resume == null) {
                updateState("setup_required", null);
                return;
            }
            updateState("recovering", "lease_recovery");
            // No profile is held, so requestLease sends recover for the stored session; its answer
            // reaches leaseAnswered.
            requestLease(++leaseToken);
        } finally {
            // Runs on every return path, the early ones included.
            starting = false;
        }
    }

    /** Starts a session with this profile: a fresh start, or a full reconnect with a recovered lease. */
    public void reconnect(VpnProfile vpnProfile) {
        profile = vpnProfile;
        nodeId = vpnProfile.nodeId;
        profileId = vpnProfile.profileId;
        profileName = vpnProfile.profileName;
        expectedIp = vpnProfile.resolvedAddress;
        connectedServer = null;
        pendingFailure = null;
        recovering = false;
        // A new session starts with no failures and the shortest reconnect delay of 1 s.
        stats.failureCount = 0;
        stats.retryCount = 0;
        synchronized (timeGuard) {
            timeGuard.connectedSince = -1;
        }
        Network network = currentNetwork();
        // The key of the underlying network at session start, or null when there is none.
        lastNetworkKey = network == null ? null : VpnUtils.describeNetwork(connectivityManager(), network);
        localBypassState = "off";
        try {
            // bypassLocalSites is read from the JSON string stored under "appearance"; a missing
            // string reads as {} and so as off.
            String appearance = getSharedPreferences("melbenor_preferences", MODE_PRIVATE).getString("appearance", "{}");
            if (new JSONObject(appearance).optBoolean("bypassLocalSites", false)) {
                // Resolved over the underlying network before the new tunnel is built; startCore
                // reads localNode to exclude its ranges.
                localNode = network == null ? null : VpnUtils.resolveExitNode(this, connectivityManager(), network);
                localBypassState = localNode != null ? "active" : "unavailable";
            }
        } catch (Exception e) {
            // Malformed preferences or a failed lookup mark the bypass unavailable instead of
            // failing the start.
            localBypassState = "unavailable";
        }
        // A new token makes any lease answer for an earlier session stale.
        long token = ++leaseToken;
        // A profileId marks an external profile, for which no renewal is scheduled.
        if (vpnProfile.profileId != null) {
            // An external profile has no lease; its config is what the core's external stats describe.
            leaseRequest = new LeaseRequest("external", null, vpnProfile.config);
        } else {
            leaseRequest = null;
            // The lease identity is stored as "resume", so a start without a profile can recover it.
            try {
                EncryptedStore store = new EncryptedStore(this);
                Session session = VpnUtils.createSession(vpnProfile, store.load("enrollment"));
                // A version 1 record holding only the lease identity; start() only checks that it
                // parses.
                store.save("resume", new JSONObject().put("version", 1).put("leaseId", session.leaseId)
                        .put("nodeId", session.nodeId).put("userId", session.userId)
                        .put("deviceId", session.deviceId).toString());
            } catch (Exception e) {
                // Without a valid enrollment the lease cannot be renewed; it runs until it expires, and no
                // earlier lease's identity stays to be renewed in its name.
                new EncryptedStore(this).prefs.edit().remove("resume").commit();
            }
            // Both current clock readings are passed along with the wall-clock expiresAt;
            // scheduleLeaseCheck then counts on elapsedRealtime.
            leaseTimer.scheduleRenewal(vpnProfile.expiresAt, System.currentTimeMillis(), SystemClock.elapsedRealtime());
            scheduleLeaseCheck(token);
        }
        // The generation moves before the old core stops, so checks and watchdogs of the previous
        // attempt find a stale number.
        connectGeneration++;
        cancelPendingChecks();
        Future<?> future = reconnectFuture;
        if (future != null) {
            // cancel(false) lets a task that is already running finish; the generation check in
            // attemptReconnect then makes it do nothing.
            future.cancel(false);
        }
        reconnecting = false;
        stopCore();
        // The state stays verifying until a check passes; connect starts the core and its
        // watchdog.
        updateState("verifying", null);
        connect();
    }

    /** One attempt of the current generation: start the core, then verify; a watchdog ends a stuck attempt. */
    public void connect() {
        startPending = true;
        // Both tasks capture the current connectGeneration. The delayed one is the 60 s watchdog
        // and has no effect once a newer attempt has begun.
        commandWorker.execute(new VpnTask(connectGeneration, this, 2));
        commandWorker.schedule(new VpnTask(connectGeneration, this, 0), 60000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Retries after a failure. The core stops but the tunnel stays open, so traffic is held
     * between attempts instead of leaving outside the VPN.
     */
    public void reconnect(String why) {
        stopCore();
        connectGeneration++;
        cancelPendingChecks();
        updateState("recovering", why);
        reconnecting = true;
        // 1, 2, 4 ... 30 s between attempts; zeroed by a successful check
        long delay = Math.min(30000L, 1000L << Math.min(stats.retryCount++, 5));
        // A retryCount of 0 gives 1000 ms and 3 gives 8000 ms. From 5 on, the shift yields 32000
        // ms, which is capped to 30000. Bounding the shift keeps the value from overflowing.
        reconnectFuture = commandWorker.schedule(new VpnTask(connectGeneration, this, 4), delay, TimeUnit.MILLISECONDS);
    }

    public void attemptReconnect(long generation) {
        // If the reconnect was replaced, the service stopped or the profile was cleared, this late
        // task does nothing.
        if (generation != connectGeneration || !running || profile == null) {
            return;
        }
        reconnecting = false;
        reconnectFuture = null;
        connect();
    }

    public void handleTimeout(long generation) {
        // Acts only on an attempt still in progress: not connected, no backoff pending and no
        // failure already recorded.
        if (generation == connectGeneration && running && !connected && !reconnecting && pendingFailure == null) {
            fail("probe_unavailable");
        }
    }

    /** Ends the attempt but keeps the tunnel, so traffic stays blocked rather than leaving outside it. */
    public void fail(String why) {
        stopCore();
        cancelPendingChecks();
        // handleTimeout leaves the attempt alone while this is set; a later connected state clears
        // it.
        pendingFailure = why;
        // A failure with the tunnel open reports blocked. One before any tunnel exists reports
        // error.
        updateState(tunInterface != null ? "blocked" : "error", why);
    }

    public void stopWithReason(String why) {
        // running goes false first, so the updateState below posts no notification and late tasks
        // see the stop.
        running = false;
        connectGeneration++;
        // Both counters move, so every pending connect, check and lease result is ignored.
        leaseToken++;
        cancelPendingChecks();
        Future<?> future = leaseFuture;
        if (future != null) {
            future.cancel(false);
        }
        future = reconnectFuture;
        if (future != null) {
            future.cancel(false);
        }
        stopCore();
        closeTunnel();
        profile = null;
        leaseRequest = null;
        updateState(why == null ? "disconnected" : "error", why);
        // Taken after the final updateState, so the stored status already shows disconnected or
        // error.
        lastStatus = VpnHelpers.buildStatusMap(this);
        notificationText = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    public void updateState(String newState, String newReason) {
        state = newState;
        reason = newReason;
        // connected follows the state string, and every other state clears it.
        connected = "connected".equals(newState);
        if (connected) {
            VpnProfile vpnProfile = profile;
            pendingFailure = null;
            // The VPN network found at this moment becomes the verified one; it is null when the
            // system has not brought it up yet.
            verifiedNetwork = findVpnNetwork();
            exitIp = currentServer;
            verifiedAt = connectedAt;
            // The profile's resolved address is preferred; without one, the server the core
            // connected to is used.
            expectedIp = vpnProfile != null && vpnProfile.resolvedAddress != null ? vpnProfile.resolvedAddress : connectedServer;
        }
        if (running) {
            // recovering and verifying both show the same text as the start notification.
            notificationText = connected ? "Подключено"
                    : "setup_required".equals(newState) ? "Требуется настройка"
                    : "blocked".equals(newState) || "error".equals(newState) ? "Нет подключения" : "Подключение…";
            getSystemService(NotificationManager.class).notify(42, buildNotification(notificationText));
        }
    }

    /**
     * Another name for updateState.
     */
    public void setState(String newState, String newReason) {
        updateState(newState, newReason);
    }

    public Notification buildNotification(String text) {
        return new Notification.Builder(this, "vpn").setSmallIcon(2131099654).setContentTitle("VPN Hub")
                .setContentText(text).setOngoing(true).build();
    }

    /** Opens a new tunnel with the stored app routing (replacing the old one) and starts the core on it. */
    public void startCore(VpnProfile vpnProfile) throws Exception {
        // Any running core is closed first; the old tunnel stays until the new one exists.
        stopCore();
        // Read again on every start, so routing saved since the last start applies; appliedRouting
        // records what this tunnel was built with.
        AppRouting routing = VpnHelpers.loadAppRouting(this);
        Builder builder = new Builder().setSession("VPN Hub").setMtu(1500)
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("172.19.0.2"));
        VpnHelpers.applyAppRouting(this, builder, routing);
        ExitNodeInfo node = localNode;
        // excludeRoute exists only from Android 13 (TIRAMISU), so on older systems local sites
        // also go through the tunnel.
        if (node != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Local sites (the country's ranges) and the bootstrap hosts stay outside the tunnel.
            for (int i = 0; i < node.rules.length(); i++) {
                builder.excludeRoute(prefix(node.rules.getString(i)));
            }
            for (String exclusion : node.exclusions) {
                builder.excludeRoute(prefix(exclusion));
            }
        }
        // establish returns null when the app lacks the VPN permission, and the exception below
        // reports that to the caller.
        ParcelFileDescriptor tun = builder.establish();
        if (tun == null) {
            throw new IllegalStateException("configure tun interface: no VPN permission");
        }
        ParcelFileDescriptor old = tunInterface;
        tunInterface = tun;
        appliedRouting = routing;
        // The old interface is closed only after the new one is in place and stored.
        if (old != null) {
            old.close();
        }
        // The core gets the profile's config and the tunnel descriptor it works on.
        CommandServer server = new CommandServer(vpnProfile.config, tun);
        server.start();
        // Stored only after start returns, so resetConnection and revalidate never see a core that
        // failed to start.
        commandServer = server;
    }

    static IpPrefix prefix(String cidr) throws Exception {
        int slash = cidr.indexOf('/');
        return new IpPrefix(InetAddress.getByName(cidr.substring(0, slash)), Integer.parseInt(cidr.substring(slash + 1)));
    }

    public void stopCore() {
        // The field is cleared before close, so other readers stop seeing the server while it
        // shuts down.
        CommandServer server = commandServer;
        commandServer = null;
        // Only the flag is cleared; the state string keeps what updateState last set.
        connected = false;
        if (server != null) {
            server.close();
        }
    }

    public void closeTunnel() {
        // Same take-then-clear order as stopCore; a second call finds null and does nothing.
        ParcelFileDescriptor tun = tunInterface;
        tunInterface = null;
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    /** Asks the core to drop its open connections after a failed check. */
    public void resetConnection() {
        CommandServer server = commandServer;
        if (server != null) {
            server.closeConnections();
        }
    }

    /** Resolves the server's host on the underlying network, then starts the core. */
    public void refreshServerAddress(long generation) {
        // The network is read on the calling thread and travels with the task, together with the
        // generation the result belongs to.
        executor.execute(new ServiceRunnable(this, 7, generation, currentNetwork()));
    }

    public void scheduleVerification(long delayMs) {
        // scheduleVerification and scheduleCheck share checkFuture, so cancelPendingChecks cancels
        // whichever of them was scheduled last.
        checkFuture = commandWorker.schedule(new VpnTask(connectGeneration, this, 1), delayMs, TimeUnit.MILLISECONDS);
    }

    public void scheduleCheck(long delayMs) {
        checkFuture = commandWorker.schedule(new VpnTask(connectGeneration, this, 3), delayMs, TimeUnit.MILLISECONDS);
    }

    public void deferCheck(long generation) {
        if (generation == connectGeneration) {
            // Never sooner than 1 s. With deferUntil 4500 ms ahead the check waits 4500 ms; with
            // deferUntil already past it waits 1000 ms.
            scheduleCheck(Math.max(1000L, retryPolicy.deferUntil - SystemClock.elapsedRealtime()));
        }
    }

    /** A check that runs whether or not the state is connected. */
    public void revalidate(long generation) {
        VpnProfile vpnProfile = profile;
        // Skipped when the attempt is stale, the service has stopped, a probe is already out, no
        // profile is held or no core runs.
        if (generation != connectGeneration || !running || probeInFlight || vpnProfile == null || commandServer == null) {
            return;
        }
        probeInFlight = true;
        // The probe goes over the underlying network toward the profile host, and the last flag
        // says whether the profile has a resolved address.
        executor.execute(new ConnectivityProbe(probeNetwork(), vpnProfile.host, this, generation, probeTimeout, vpnProfile.resolvedAddress != null));
    }

    public void cancelPendingChecks() {
        connectSequence++;
        // Cleared so revalidate can start a new probe even while a cancelled one is still out.
        probeInFlight = false;
        Future<?> future = checkFuture;
        if (future != null) {
            future.cancel(false);
        }
    }

    public ConnectivityManager connectivityManager() {
        return getSystemService(ConnectivityManager.class);
    }

    /** The first network with internet that is not a VPN: the one the tunnel runs over. */
    public Network currentNetwork() {
        return firstNetwork(false);
    }

    /**
     * Probes use the underlying network, the same one the tunnel runs over.
     */
    public Network probeNetwork() {
        return currentNetwork();
    }

    /** The VPN network, present while the system routes through the tunnel. */
    public Network findVpnNetwork() {
        return firstNetwork(true);
    }

    /** The first VPN network, or else the first network with internet that is not a VPN. */
    Network firstNetwork(boolean vpn) {
        ConnectivityManager manager = connectivityManager();
        // Networks are tried in getAllNetworks order and the first match wins. With vpn false a
        // network must have internet and not be a VPN; with vpn true any VPN network matches.
        for (Network network : manager.getAllNetworks()) {
            // A network that went away between the two calls has null capabilities and is skipped.
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && (vpn ? capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    : capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                return network;
            }
        }
        return null;
    }

    public void refreshUnderlyingNetworks() {
        Network network = currentNetwork();
        // With no underlying network the list is null, which lets the system use its default
        // network.
        setUnderlyingNetworks(network == null ? null : new Network[]{network});
    }

    public void scheduleLeaseCheck(long token) {
        // Only one lease check is pending at a time, because a new schedule cancels the previous
        // one.
        Future<?> future = leaseFuture;
        if (future != null) {
            future.cancel(false);
        }
        // An overdue deadline clamps to 0 and runs at once. elapsedRealtime keeps counting in deep
        // sleep, so sleep does not push the lease check back.
        long delay = Math.max(0L, leaseTimer.dueAt() - SystemClock.elapsedRealtime());
        leaseFuture = commandWorker.schedule(new ServiceRunnable(this, 3, token, null), delay, TimeUnit.MILLISECONDS);
    }

    /** Sends renew, or recover once the lease expired or no profile is held, for the stored session. */
    public void requestLease(long token) {
        // A stale token or a stopped service drops the request.
        if (token != leaseToken || !running) {
            return;
        }
        boolean recover = recovering || profile == null;
        // The current state reason travels with the request, for example lease_expired during a
        // recovery.
        LeaseRequest request = new LeaseRequest(recover ? "recover" : "renew", reason, null);
        // Stored so leaseAnswered can tell whether an answer belongs to the request still
        // outstanding.
        leaseRequest = request;
        executor.execute(new ServiceRunnable(this, 6, token, request));
    }

    public void leaseAnswered(long token, LeaseOutcome outcome) {
        // Compared by identity. The field is cleared only when the answer is for the request it
        // holds, not when it holds an external config or a newer request.
        if (leaseRequest == outcome.request) {
            leaseRequest = null;
        }
        if (profile != null) {
            // With a session held, the answer is handled at once on this thread by LeaseRunnable,
            // together with its token and whether it was a recover.
            new LeaseRunnable(token, this, outcome, outcome.profile, "recover".equals(outcome.request.action), outcome.request).run();
            return;
        }
        // Recovery of a stored session: there is no profile yet to renew
        if (token != leaseToken || !running) {
            return;
        }
        // A denial ends the service, and a returned profile starts a session. Anything else tries
        // again later.
        if (outcome.denied) {
            stopWithReason("lease_denied");
        } else if (outcome.profile != null) {
            reconnect(outcome.profile);
        } else {
            // retryAt is set 20 s ahead, so the next recovery request comes about 20 s from now.
            leaseTimer.renewed = false;
            leaseTimer.retryAt = SystemClock.elapsedRealtime() + 20000;
            scheduleLeaseCheck(token);
        }
    }

    /** The lease ran out: the core stops and lease requests switch to recover. */
    public void handleLeaseExpired(long token) {
        // Set first, so the next requestLease sends recover instead of renew.
        recovering = true;
        // Only the core stops. The tunnel stays open, so traffic is held instead of leaving
        // outside the VPN.
        stopCore();
        connectGeneration++;
        cancelPendingChecks();
        updateState("recovering", "lease_expired");
        // The same token keeps the lease loop going for recovery.
        scheduleLeaseCheck(token);
    }
}
