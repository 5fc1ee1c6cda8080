/*
 * Static helpers for a VPN app, shared by its service and its Flutter side. Status and routing
 * maps are read from MelbenorVpnService.instance and its static fields, then merged with the
 * always-on state from VpnUtils. listInstalledApps feeds setAppRouting, applyAppRouting and
 * getAppRoutingMap, while per-app routing is kept as JSON under "appRouting" in shared
 * preferences. Requests are built for a fixed connections endpoint, together with a restricted
 * HTTP client that uses the shared hostResolver. Byte utilities cover little-endian encoding,
 * deflate and inflate, full reads, and parsing of media types and versions.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Network;
import android.net.VpnService;
import android.os.BaseBundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import co.melbenor.vpnhub.MelbenorVpnService;

import io.flutter.plugins.GeneratedPluginRegistrant;
import io.nekohasekai.libbox.CommandServer;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VpnHelpers {
   public static final Marker resumeToken = new Marker("RESUME_TOKEN", 3);
   /**
    * A single resolver instance is installed as the DNS of every client that buildHttpClient
    * creates.
    */
   public static final ApprovedHostResolver hostResolver = new ApprovedHostResolver();
   public static final Marker conditionFalse = new Marker("CONDITION_FALSE", 3);
   /**
    * Each frame code is four bytes: three ASCII digit characters followed by a zero byte.
    * frameCode001 and frameCode001Alt hold equal bytes in separate arrays.
    */
   public static final byte[] frameCode015 = {'0', '1', '5', (byte)0};
   public static final byte[] frameCode010 = {'0', '1', '0', (byte)0};
   public static final byte[] frameCode009 = {'0', '0', '9', (byte)0};
   public static final byte[] frameCode005 = {'0', '0', '5', (byte)0};
   public static final byte[] frameCode001 = {'0', '0', '1', (byte)0};
   public static final byte[] frameCode001Alt = {'0', '0', '1', (byte)0};
   public static final byte[] frameCode002 = {'0', '0', '2', (byte)0};

   /**
    * Validates all three inputs before building anything. Only "renew" and "recover" are accepted
    * as actions, and the action becomes the last path segment of the URL. Any failed check calls
    * Checks.illegalArgument and returns null. A valid call yields a POST carrying Origin,
    * device-token, no-store and close headers.
    */
   public static HttpRequest buildConnectionRequest(String action, String deviceToken, byte[] payload) {
      List allowedActions = ListsUtil.listOf(new String[]{"renew", "recover"});
      if (!allowedActions.contains(action)) {
         Checks.illegalArgument("Failed requirement.");
         return null;
      } else if (!Pattern.compile("[a-f0-9]{64}").matcher(deviceToken).matches()) {
         Checks.illegalArgument("Failed requirement.");
         return null;
      } else if (payload.length >= 1 && payload.length < 32769) {
         RequestBuilder builder = new RequestBuilder();
         String url = "https://vpn.example/api/connections/".concat(action);
         // WebSocket schemes are mapped to their HTTP equivalents
         if (StringUtils.startsWith(url, "ws:", true)) {
            url = "http:".concat(url.substring(3));
         } else if (StringUtils.startsWith(url, "wss:", true)) {
            url = "https:".concat(url.substring(4));
         }

         HttpUrlBuilder urlBuilder = new HttpUrlBuilder();
         urlBuilder.parse(null, url);
         builder.url = urlBuilder.build();
         builder.header("Origin", "https://vpn.example");
         builder.header("X-Device-Token", deviceToken);
         builder.header("Cache-Control", "no-store");
         builder.header("Connection", "close");
         ContentType mediaType = parseMediaType("application/json");
         int length = payload.length;
         // Checks that offset 0 with a count of length lies inside the payload array. That holds
         // here because length is payload.length.
         RangeChecks.checkOffsetAndCount(payload.length, 0L, length);
         builder.method("POST", new ByteBody(mediaType, length, payload));
         return new HttpRequest(builder);
      } else {
         Checks.illegalArgument("Failed requirement.");
         return null;
      }
   }

   /**
    * Scans every frame, so index ends at the last frame of className, not the first. Everything up
    * to and including that frame is cut off.
    */
   public static void trimStackTrace(RuntimeException exception, String className) {
      int index = -1;
      StackTraceElement[] stackTrace = exception.getStackTrace();
      int size = stackTrace.length;

      // drop every frame up to and including the last one of the given class
      for (int i = 0; i < size; ++i) {
         if (className.equals(stackTrace[i].getClassName())) {
            index = i;
         }
      }

      // If no frame matches, index stays -1 and the whole trace is kept. Example:
      // [VpnHelpers.throwUninitialized, Caller.run, Main.main] with className VpnHelpers becomes
      // [Caller.run, Main.main].
      exception.setStackTrace(Arrays.copyOfRange(stackTrace, index + 1, size));
   }

   /**
    * Builds the status map that is reported for the VPN. With a live service instance, it derives
    * state, verification, traffic metrics and flags from the service. Otherwise it falls back to
    * the last stored status with every flag false. Both paths end by overlaying the always-on
    * keys.
    */
   public static LinkedHashMap buildStatusMap(Context context) {
      context.getClass();
      MelbenorVpnService service = MelbenorVpnService.instance;
      if (service != null) {
         // Computed once; it is used for the notification refresh and again for the keys merged at
         // the end.
         AlwaysOnState alwaysOnState = VpnUtils.getAlwaysOnState(service, service, service.alwaysOn);
         // The notification is refreshed only while the service runs, has text, and the always-on
         // value differs from the one last shown. Storing lastAlwaysOnValue first means later
         // polls with the same value post nothing.
         if (MelbenorVpnService.running && service.notificationText != null
               && !objectsEqual(service.lastAlwaysOnValue, alwaysOnState.value)) {
            service.lastAlwaysOnValue = alwaysOnState.value;
            NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
            String message = service.notificationText;
            message.getClass();
            // Reusing id 42 replaces the notification that an earlier refresh posted instead of
            // adding another.
            notificationManager.notify(42, service.buildNotification(message));
         }

         Network network = service.findVpnNetwork();
         // Verification is tied to one network object. If the system VPN network changed since the
         // check, identityMatches is false and a connected state is reported as verifying.
         boolean identityMatches = objectsEqual(network, service.verifiedNetwork);
         String expectedIp = service.expectedIp;
         String exitIp = service.exitIp;
         long verifiedAt = service.verifiedAt;
         long now = SystemClock.elapsedRealtime();
         // the exit IP counts as verified only if it was confirmed on the current network within the last 45 s
         boolean verified;
         // Example: verifiedAt 100000 and now 140000 differ by 40000 ms, so the exit IP counts as
         // verified. With now at 150000 the gap is 50000 ms and it does not. verifiedAt > 0
         // rejects a timestamp that was never set, and now >= verifiedAt rejects one in the
         // future.
         if (network != null && identityMatches && expectedIp != null && expectedIp.length() != 0
               && objectsEqual(exitIp, expectedIp) && verifiedAt > 0L && now >= verifiedAt
               && now - verifiedAt <= 45000L) {
            verified = true;
         } else {
            verified = false;
         }

         String state;
         // Connected but unverified becomes "verifying". Blocked with no VPN network becomes
         // "error". Every other stored state is passed through unchanged.
         if (objectsEqual(MelbenorVpnService.state, "connected") && !verified) {
            state = "verifying";
         } else if (objectsEqual(MelbenorVpnService.state, "blocked") && network == null) {
            state = "error";
         } else {
            state = MelbenorVpnService.state;
         }

         Map metrics;
         if (objectsEqual(state, "connected") && verified) {
            Object result;
            try {
               CommandServer commandServer = service.commandServer;
               String trafficTotals;
               // A missing command server or missing totals yields the text "null", which is not a
               // JSON object. The JSONObject constructor therefore throws, and the catch turns
               // that into null metrics.
               if (commandServer == null || (trafficTotals = commandServer.getTrafficTotals()) == null) {
                  trafficTotals = "null";
               }

               JSONObject totals = new JSONObject(trafficTotals);
               result = service.trafficMeter.sample(SystemClock.elapsedRealtime(), totals.getLong("uploaded"),
                     totals.getLong("downloaded"), service.trafficHistory);
            } catch (Throwable e) {
               result = new Failure(e);
            }

            // Any failure from the command server, JSON parsing or the traffic meter leaves
            // metrics null instead of failing the whole status call.
            metrics = (Map) (result instanceof Failure ? null : result);
         } else {
            metrics = null;
         }

         LeaseRequest leaseRequest = service.leaseRequest;
         String externalStats;
         // External stats are fetched only when the pending lease request carries an external
         // configuration. A throwing fetch gives null.
         if ((leaseRequest != null ? leaseRequest.externalConfig : null) != null) {
            Object stats;
            try {
               CommandServer commandServer = service.commandServer;
               if (commandServer != null) {
                  stats = commandServer.getExternalStats();
               } else {
                  stats = null;
               }
            } catch (Throwable e) {
               stats = new Failure(e);
            }

            externalStats = (String) (stats instanceof Failure ? null : stats);
         } else {
            externalStats = null;
         }

         // The mode is "external" whenever a profile id is set; the presence of the lease is not
         // considered.
         String mode = service.profileId != null ? "external" : "melbenor";
         // This mirrors the state rule above: whenever the state is turned into "error" for a
         // missing VPN network, the reason becomes "system_vpn_missing".
         String reason = objectsEqual(MelbenorVpnService.state, "blocked") && network == null
               ? "system_vpn_missing" : MelbenorVpnService.reason;
         ExitNodeInfo localNode = service.localNode;

         boolean needsProfile;
         // A profile is needed only in setup_required, with no lease pending and no start in
         // progress, and when no usable tun descriptor exists. Either there is no interface, or
         // its descriptor is null or invalid.
         if (objectsEqual(MelbenorVpnService.state, "setup_required") && service.leaseRequest == null && !service.starting) {
            ParcelFileDescriptor tunInterface = service.tunInterface;
            if (tunInterface != null) {
               FileDescriptor fileDescriptor = tunInterface.getFileDescriptor();
               needsProfile = fileDescriptor == null || !fileDescriptor.valid();
            } else {
               needsProfile = true;
            }
         } else {
            needsProfile = false;
         }

         KeyValue[] pairs = new KeyValue[17];
         pairs[0] = new KeyValue("externalStatsJson", externalStats);
         pairs[1] = new KeyValue("mode", mode);
         pairs[2] = new KeyValue("profileId", service.profileId);
         pairs[3] = new KeyValue("profileName", service.profileName);
         pairs[4] = new KeyValue("metrics", metrics);
         pairs[5] = new KeyValue("state", state);
         pairs[6] = new KeyValue("nodeId", MelbenorVpnService.nodeId);
         pairs[7] = new KeyValue("reason", reason);
         pairs[8] = new KeyValue("active", Boolean.valueOf(MelbenorVpnService.running));
         pairs[9] = new KeyValue("systemVpn", Boolean.valueOf(network != null));
         pairs[10] = new KeyValue("verified", Boolean.valueOf(verified));
         pairs[11] = new KeyValue("localCountry", localNode != null ? localNode.country : null);
         pairs[12] = new KeyValue("localBypassState", service.localBypassState);
         // The exit IP is exposed only once verified, while expectedIp is reported either way.
         pairs[13] = new KeyValue("exitIp", verified ? service.exitIp : null);
         pairs[14] = new KeyValue("expectedIp", service.expectedIp);
         pairs[15] = new KeyValue("systemCode", service.systemCode);
         pairs[16] = new KeyValue("needsProfile", Boolean.valueOf(needsProfile));
         Map statusMap = MapsUtil.mapOf(pairs);
         Map alwaysOnMap = alwaysOnState.toMap();
         // The always-on keys are put after the status keys, so a key present in both takes the
         // always-on value.
         LinkedHashMap result = new LinkedHashMap(statusMap);
         result.putAll(alwaysOnMap);
         return result;
      }

      // Without a service instance, lastStatus supplies any extra keys. The six fixed keys
      // override it, and the always-on map overrides both.
      Map lastStatus = MelbenorVpnService.lastStatus;
      String lastState = MelbenorVpnService.state;
      // live states are meaningless without a running service
      if (ListsUtil.listOf(new String[]{"connected", "blocked", "verifying", "recovering", "setup_required"}).contains(lastState)) {
         lastState = null;
      }

      if (lastState == null) {
         lastState = "";
      }

      // Example: a stored "connected" was cleared above and becomes "disconnected", while a stored
      // "error" is reported as "error".
      String state = lastState.length() == 0 ? "disconnected" : lastState;
      Boolean no = Boolean.FALSE;
      KeyValue[] pairs = new KeyValue[6];
      pairs[0] = new KeyValue("state", state);
      pairs[1] = new KeyValue("reason", MelbenorVpnService.reason);
      pairs[2] = new KeyValue("active", no);
      pairs[3] = new KeyValue("systemVpn", no);
      pairs[4] = new KeyValue("verified", no);
      pairs[5] = new KeyValue("needsProfile", no);
      Map statusMap = MapsUtil.mapOf(pairs);
      LinkedHashMap merged = new LinkedHashMap(lastStatus);
      merged.putAll(statusMap);
      // Called with no service instance, so the always-on state is read through the context alone.
      Map alwaysOnMap = getVpnConnectionInfo(context).toMap();
      LinkedHashMap result = new LinkedHashMap(merged);
      result.putAll(alwaysOnMap);
      return result;
   }

   /**
    * Builds the standard lateinit message, for example "lateinit property token has not been
    * initialized".
    */
   public static void throwUninitialized(String propertyName) {
      String message = "lateinit property " + propertyName + " has not been initialized";
      LateinitVariable exception = new LateinitVariable(message);
      // Removing this class's frames makes the trace start at the code that read the property.
      trimStackTrace(exception, VpnHelpers.class.getName());
      throw exception;
   }

   public static final void detachParents(ContinuationFrame continuation, ContextMap context) {
      if (continuation instanceof Parent && context.get(ContextKey.KEY) != null) {
         Parent parent = (Parent)continuation;

         do {
            parent = parent.parent();
         } while (parent != null);

      }
   }

   /**
    * Runs a boolean check and logs under "ReflectionGuard" whenever it fails. A false result is
    * logged with the bare name. A missing class or method is logged with its prefix and returns
    * false.
    */
   public static final boolean guardReflection(String name, ValueBlock block) {
      try {
         // Java rejects a catch clause for a checked exception that the try body cannot throw.
         // These unreachable throws make both caught types possible as far as the compiler is
         // concerned.
         if (false) {
            throw (ClassNotFoundException)null;
         } else if (false) {
            throw (NoSuchMethodException)null;
         } else {
            // A non-Boolean result or any exception other than the two caught types propagates to
            // the caller.
            boolean result = ((Boolean)block.invoke()).booleanValue();
            if (!result) {
               Log.e("ReflectionGuard", name);
            }

            return result;
         }
      } catch (ClassNotFoundException e) {
         Log.e("ReflectionGuard", "ClassNotFound: ".concat(name));
         return false;
      } catch (NoSuchMethodException e) {
         Log.e("ReflectionGuard", "NoSuchMethod: ".concat(name));
         return false;
      }
   }

   /**
    * Parses the routing JSON, checks it against installed apps, persists a normalized copy and
    * reports the result. The returned map holds the enabled flag, the sorted packages, and whether
    * the running tunnel must reconnect to apply the change.
    */
   public static Map setAppRouting(Context context, String json) throws JSONException {
      AppRouting settings = AppRouting.parse(json);
      boolean enabled = settings.enabled;
      Set packages = settings.packages;
      ArrayList apps = listInstalledApps(context);
      // The check compares UIDs, so a package sharing the app's own UID is rejected as well.
      // Selected packages that are not installed match no entry and are stored anyway.
      if (!apps.isEmpty()) {
         for (Object app : apps) {
            AppEntry entry = (AppEntry) app;
            // the VPN app itself must stay inside the tunnel
            if (packages.contains(entry.packageName) && entry.uid == android.os.Process.myUid()) {
               Checks.illegalArgument("Failed requirement.");
               return null;
            }
         }
      }

      SharedPreferences.Editor editor = context.getSharedPreferences("melbenor_preferences", Context.MODE_PRIVATE).edit();
      // The saved JSON is rebuilt from the parsed settings with packages sorted, so equal
      // selections are stored in the same form.
      json = new JSONObject().put("enabled", enabled).put("packages", new JSONArray(CollectionsUtil.sorted(packages))).toString();
      json.getClass();
      // commit() writes synchronously and returns whether it succeeded. A failed write calls
      // Checks.illegalState instead of returning the map.
      if (editor.putString("appRouting", json).commit()) {
         KeyValue[] pairs = new KeyValue[3];
         pairs[0] = new KeyValue("enabled", Boolean.valueOf(enabled));
         pairs[1] = new KeyValue("packages", CollectionsUtil.sorted(packages));
         // The change is compared with the routing the running service actually applied, not with
         // the previously stored preference.
         pairs[2] = new KeyValue("requiresReconnect", Boolean.valueOf(routingRequiresReconnect(settings)));
         return MapsUtil.mapOf(pairs);
      }

      Checks.illegalState("Check failed.");
      return null;
   }

   /**
    * Writes the low byteCount bytes of value, least significant first. For example, 0x1234 with
    * byteCount 2 writes 0x34, 0x12. A count above 8 repeats bytes, because Java takes long shift
    * distances mod 64.
    */
   public static void writeLeBytes(ByteArrayOutputStream stream, long value, int byteCount) throws IOException {
      byte[] bytes = new byte[byteCount];

      for (int i = 0; i < byteCount; ++i) {
         bytes[i] = (byte)(int)(value >> 8 * i & 255L);
      }

      stream.write(bytes);
   }

   /**
    * Only the low 16 bits of v are kept; for example, 0x12345 writes 0x45 and then 0x23.
    */
   public static void writeShortLe(ByteArrayOutputStream stream, int v) throws IOException {
      writeLeBytes(stream, (long)v, 2);
   }

   /**
    * With no service instance, setup is always reported as needed. With an instance, it is needed
    * only when no lease is pending, no start is in progress, and the state is setup_required,
    * blocked or error.
    */
   public static boolean needsSetup() {
      MelbenorVpnService service = MelbenorVpnService.instance;
      if (service != null) {
         if (service.leaseRequest == null && !service.starting) {
            List states = ListsUtil.listOf(new String[]{"setup_required", "blocked", "error"});
            if (states.contains(MelbenorVpnService.state)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * The upper bounds ':', 'g' and 'G' are the characters just after '9', 'f' and 'F'. Subtracting
    * 87 maps 'a' (97) to 10 and subtracting 55 maps 'A' (65) to 10. Example: 'c' gives 99 - 87 =
    * 12.
    */
   public static final int hexDigitValue(char c) {
      if ('0' <= c && c < ':') {
         return c - 48;
      }

      if ('a' <= c && c < 'g') {
         return c - 87;
      }

      if ('A' > c || c >= 'G') {
         throw new IllegalArgumentException("Unexpected hex digit: " + c);
      }

      return c - 55;
   }

   /**
    * Returns true only when the service is running, has an instance and has applied routing. A
    * change of the enabled flag always requires a reconnect. With equal flags, packages are
    * compared only when routing is enabled. Example: two disabled settings with different packages
    * give false.
    */
   public static boolean routingRequiresReconnect(AppRouting routing) {
      if (MelbenorVpnService.running) {
         MelbenorVpnService service = MelbenorVpnService.instance;
         if (service != null) {
            AppRouting settings = service.appliedRouting;
            if (settings != null) {
               boolean enabled = settings.enabled;
               if (enabled != routing.enabled || enabled && !objectsEqual(settings.packages, routing.packages)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Lists installed apps as AppEntry values holding package name, label, UID and a system flag.
    * Two fixed packages are added by direct lookup when the installed list lacks them. Duplicates
    * are removed by package name.
    */
   public static ArrayList listInstalledApps(Context context) {
      PackageManager packageManager = context.getPackageManager();
      // MATCH_DISABLED_COMPONENTS includes disabled apps, so they can still be shown and routed.
      List installedApplications = packageManager.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS);
      installedApplications.getClass();
      ArrayList filteredApps = new ArrayList(installedApplications);

      // these packages may be hidden from the installed list, so they are looked up directly
      extraPackages:
      for (String packageName : (List<String>) ListsUtil.listOf(new String[]{"com.google.android.projection.gearhead", "ru.dublgis.dgismobile"})) {
         // A fixed package already in the list is skipped, so only missing ones cost a lookup.
         if (!filteredApps.isEmpty()) {
            for (Object app : filteredApps) {
               if (objectsEqual(((ApplicationInfo) app).packageName, packageName)) {
                  continue extraPackages;
               }
            }
         }

         Object applicationInfo;
         try {
            // A package that is not installed throws here; the Failure becomes null and nothing is
            // added.
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
         } catch (Throwable e) {
            applicationInfo = new Failure(e);
         }

         if (applicationInfo instanceof Failure) {
            applicationInfo = null;
         }

         ApplicationInfo info = (ApplicationInfo) applicationInfo;
         if (info != null) {
            filteredApps.add(info);
         }
      }

      // The first entry for each package name is kept and later duplicates are dropped, preserving
      // list order.
      HashSet seenPackages = new HashSet();
      ArrayList uniqueApps = new ArrayList();
      for (Object app : filteredApps) {
         if (seenPackages.add(((ApplicationInfo) app).packageName)) {
            uniqueApps.add(app);
         }
      }

      ArrayList entries = new ArrayList(ArrayUtil.collectionSize(uniqueApps));
      for (Object app : uniqueApps) {
         ApplicationInfo info = (ApplicationInfo) app;
         String packageName = info.packageName;
         packageName.getClass();
         Object appLabel;
         try {
            // If the label cannot be loaded, the package name is used as the label, so every entry
            // has a non-null label.
            appLabel = packageManager.getApplicationLabel(info).toString();
         } catch (Throwable e) {
            appLabel = new Failure(e);
         }

         if (appLabel instanceof Failure) {
            appLabel = info.packageName;
         }

         appLabel.getClass();
         // Updated system apps count as system, just like apps still on the system image.
         boolean system = (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
         entries.add(new AppEntry(packageName, (String) appLabel, info.uid, system));
      }

      return entries;
   }

   /**
    * Turns the routing settings into disallowed applications on the VPN builder. When routing is
    * enabled, every selected app and every package sharing its UID bypasses the tunnel. A
    * selection that includes the VPN's own UID aborts through Checks.illegalArgument before
    * anything is added.
    */
   public static void applyAppRouting(MelbenorVpnService service, VpnService.Builder builder, AppRouting routing) {
      routing.getClass();
      ArrayList apps = listInstalledApps(service);
      int myUid = android.os.Process.myUid();
      List disallowed;
      if (!routing.enabled) {
         // With routing disabled nothing is excluded, whatever packages are stored.
         disallowed = EmptyLists.INSTANCE;
      } else {
         ArrayList selectedApps = new ArrayList();
         for (Object app : apps) {
            // Only installed apps can be selected, so a stored package that is no longer installed
            // drops out here.
            if (routing.packages.contains(((AppEntry) app).packageName)) {
               selectedApps.add(app);
            }
         }

         if (!selectedApps.isEmpty()) {
            for (Object app : selectedApps) {
               if (((AppEntry) app).uid == myUid) {
                  Checks.illegalArgument("VPN process cannot bypass its own tunnel");
                  return;
               }
            }
         }

         ArrayList selectedUids = new ArrayList(ArrayUtil.collectionSize(selectedApps));
         for (Object app : selectedApps) {
            selectedUids.add(Integer.valueOf(((AppEntry) app).uid));
         }

         // every package sharing a UID with a selected app has to be excluded as well
         Set uidSet = CollectionsUtil.toSet(selectedUids);
         ArrayList sharedApps = new ArrayList();
         for (Object app : apps) {
            if (uidSet.contains(((AppEntry) app).uid)) {
               sharedApps.add(app);
            }
         }

         ArrayList packageNames = new ArrayList(ArrayUtil.collectionSize(sharedApps));
         for (Object app : sharedApps) {
            packageNames.add(((AppEntry) app).packageName);
         }

         // Example: selecting A with UID 10123, when B also has UID 10123, disallows both A and B.
         // The LinkedHashSet removes repeated names before sorting.
         disallowed = CollectionsUtil.sorted(CollectionsUtil.toList(new LinkedHashSet(packageNames)));
      }

      for (String packageName : (List<String>) disallowed) {
         try {
            builder.addDisallowedApplication(packageName);
         } catch (PackageManager.NameNotFoundException e) {
            // package no longer installed; nothing to exclude
         }
      }
   }

   /**
    * Handles only the mirrored EXIF orientation codes. Codes 1, 3, 6 and 8 return the input
    * untouched. Codes 2 and 7 flip it horizontally, and 4 and 5 flip it vertically, each about the
    * image centre. Unknown codes are logged and the input is returned. A null bitmap is returned
    * as null.
    */
   public static Bitmap rotateBitmapByExif(Bitmap bitmap, int rotateAngle) {
      if (bitmap != null) {
         Bitmap flipped;
         int width = 0;
         switch(rotateAngle) {
            case 1:
            case 3:
            case 6:
            case 8:
               return bitmap;
            case 2:
            case 4:
            case 5:
            case 7:
               width = bitmap.getWidth();
               int height = bitmap.getHeight();
               Matrix matrix = new Matrix();
               if (rotateAngle != 2) {
                  if (rotateAngle != 7) {
                     if (rotateAngle == 4) {
                        matrix.setScale(1.0F, -1.0F, (float)width / 2.0F, (float)height / 2.0F);
                     } else {
                        if (rotateAngle != 5) {
                           return bitmap;
                        }

                        matrix.setScale(1.0F, -1.0F, (float)width / 2.0F, (float)height / 2.0F);
                     }
                  } else {
                     matrix.setScale(-1.0F, 1.0F, (float)width / 2.0F, (float)height / 2.0F);
                  }
               } else {
                  matrix.setScale(-1.0F, 1.0F, (float)width / 2.0F, (float)height / 2.0F);
               }

               // A filtered copy is made. When it is a new bitmap, the input is recycled, so
               // callers must use only the returned bitmap afterwards.
               flipped = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
               if (flipped != bitmap) {
                  bitmap.recycle();
               }
               break;
            default:
               Log.e("ImageUtils", "Unknown EXIF orientation: " + rotateAngle);
               return bitmap;
         }

         return flipped;
      } else {
         return bitmap;
      }
   }

   /**
    * Null-safe equality: two nulls are equal, and a null against a non-null value is not.
    * Otherwise the left operand's equals decides.
    */
   public static boolean objectsEqual(Object lhs, Object rhs) {
      if (lhs == null) {
         return rhs == null;
      } else {
         return lhs.equals(rhs);
      }
   }

   /**
    * Builds the map behind the app routing screen: stored settings, one map per installed app in
    * sorted order, the reconnect flag, and the always-on keys. Each app map lists every package
    * that shares its UID, because routing applies to the whole UID.
    */
   public static LinkedHashMap getAppRoutingMap(Context context) {
      AppRouting routing = loadAppRouting(context);
      ArrayList apps = listInstalledApps(context);
      // Apps are grouped by UID, keeping install-list order within each group.
      LinkedHashMap appsByUid = new LinkedHashMap();
      for (Object app : apps) {
         Integer uid = ((AppEntry) app).uid;
         Object group = appsByUid.get(uid);
         if (group == null) {
            group = new ArrayList();
            appsByUid.put(uid, group);
         }

         ((List) group).add(app);
      }

      AppLabelComparator labelComparator = new AppLabelComparator(0);
      ComparatorWrapper comparator = new ComparatorWrapper(labelComparator);
      Iterable sortedApps;
      // Lists of zero or one app are copied without calling the comparator.
      if (apps.size() <= 1) {
         sortedApps = CollectionsUtil.toList(apps);
      } else {
         Object[] array = apps.toArray(new Object[0]);
         array.getClass();
         if (array.length > 1) {
            Arrays.sort(array, comparator);
         }

         sortedApps = Arrays.asList(array);
         sortedApps.getClass();
      }

      ArrayList appMaps = new ArrayList(ArrayUtil.collectionSize(sortedApps));
      for (AppEntry app : (Iterable<AppEntry>) sortedApps) {
         int uid = app.uid;
         KeyValue packageName = new KeyValue("packageName", app.packageName);
         KeyValue label = new KeyValue("label", app.label);
         KeyValue uidPair = new KeyValue("uid", Integer.valueOf(uid));
         KeyValue system = new KeyValue("system", Boolean.valueOf(app.system));
         // The VPN's own UID is marked unselectable, matching the rejection in setAppRouting and
         // applyAppRouting.
         KeyValue selectable = new KeyValue("selectable", Boolean.valueOf(uid != android.os.Process.myUid()));
         Integer uidKey = uid;
         Object group = appsByUid.get(uidKey);
         // Every UID was put into appsByUid from this same list, so a group always exists here.
         if (group == null && !appsByUid.containsKey(uidKey)) {
            throw new NoSuchElementException("Key " + uidKey + " is missing in the map.");
         }

         Iterable sharedApps = (Iterable) group;
         ArrayList sharedPackages = new ArrayList(ArrayUtil.collectionSize(sharedApps));
         for (AppEntry shared : (Iterable<AppEntry>) sharedApps) {
            sharedPackages.add(shared.packageName);
         }

         KeyValue[] pairs = new KeyValue[6];
         pairs[0] = packageName;
         pairs[1] = label;
         pairs[2] = uidPair;
         pairs[3] = system;
         pairs[4] = selectable;
         // The shared list includes the app itself and is sorted by package name.
         pairs[5] = new KeyValue("sharedPackages", CollectionsUtil.sorted(sharedPackages));
         appMaps.add(MapsUtil.mapOf(pairs));
      }

      KeyValue[] pairs = new KeyValue[4];
      pairs[0] = new KeyValue("enabled", Boolean.valueOf(routing.enabled));
      pairs[1] = new KeyValue("packages", CollectionsUtil.sorted(routing.packages));
      pairs[2] = new KeyValue("apps", appMaps);
      pairs[3] = new KeyValue("requiresReconnect", Boolean.valueOf(routingRequiresReconnect(routing)));
      Map routingMap = MapsUtil.mapOf(pairs);
      Map alwaysOnMap = getVpnConnectionInfo(context).toMap();
      LinkedHashMap result = new LinkedHashMap(routingMap);
      result.putAll(alwaysOnMap);
      return result;
   }

   /**
    * Builds a client for plain sockets only: any SSLSocketFactory is rejected. The client resolves
    * hosts through hostResolver, uses no proxy, follows no redirects and does not retry failed
    * connections.
    */
   public static HttpClient buildHttpClient(SocketFactory socketFactory) {
      ClientBuilder builder = new ClientBuilder();
      builder.dns = hostResolver;
      if(!(socketFactory instanceof SSLSocketFactory)) {
         socketFactory.equals(builder.socketFactory);
         builder.socketFactory = socketFactory;
         Proxy proxy = Proxy.NO_PROXY;
         objectsEqual(proxy, builder.proxy);
         builder.proxy = proxy;
         builder.followRedirects = false;
         builder.followSslRedirects = false;
         builder.retryOnConnectionFailure = false;
         // The protocol list is fixed to HTTP/1.1, which passes each of the checks below.
         List requested = ProtocolsUtil.listOfSingle(HttpVersion.HTTP_1_1);
         ArrayList protocols = new ArrayList(requested);
         if(!protocols.contains(HttpVersion.H2_PRIOR_KNOWLEDGE) && !protocols.contains(HttpVersion.HTTP_1_1)) {
            Checks.illegalArgumentFor("protocols must contain h2_prior_knowledge or http/1.1: ", protocols);
            return null;
         } else if(protocols.contains(HttpVersion.H2_PRIOR_KNOWLEDGE) && protocols.size() > 1) {
            Checks.illegalArgumentFor("protocols containing h2_prior_knowledge cannot use other protocols: ", protocols);
            return null;
         } else if(protocols.contains(HttpVersion.HTTP_1_0)) {
            Checks.illegalArgumentFor("protocols must not contain http/1.0: ", protocols);
            return null;
         } else if(protocols.contains(null)) {
            Checks.illegalArgument("protocols must not contain null");
            return null;
         } else {
            protocols.remove(HttpVersion.SPDY_3);
            protocols.equals(builder.protocols);
            List protocolList = Collections.unmodifiableList(protocols);
            protocolList.getClass();
            builder.protocols = protocolList;
            // The pool settings and timeouts are fixed: 8 s to connect, 15 s to read, 8 s to write
            // and 30 s for the whole call.
            builder.connectionPool = new ConnectionPoolSettings(0, 1L, TimeUnit.SECONDS);
            builder.connectTimeout = Timeouts.ofSeconds(8L);
            builder.readTimeout = Timeouts.ofSeconds(15L);
            builder.writeTimeout = Timeouts.ofSeconds(8L);
            builder.callTimeout = Timeouts.ofSeconds(30L);
            return new HttpClient(builder);
         }
      } else {
         Checks.illegalArgument("socketFactory instanceof SSLSocketFactory");
         return null;
      }
   }

   /**
    * Returns -1, 0 or 1; for example, (3, 7) gives -1 and (7, 7) gives 0.
    */
   public static int compareInts(int lhs, int rhs) {
      if (lhs < rhs) {
         return -1;
      } else {
         return lhs == rhs ? 0 : 1;
      }
   }

   /**
    * Level 1 is Deflater.BEST_SPEED. The output is zlib-framed data, the default for Deflater.
    */
   public static byte[] deflate(byte[] data) throws IOException {
      Deflater deflater = new Deflater(1);
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

      // Closing the stream finishes the compressed output before toByteArray reads it.
      try (DeflaterOutputStream it = new DeflaterOutputStream(byteArrayOutputStream, deflater)) {
         it.write(data);
      } finally {
         // The stream does not end a deflater that was passed in, so this releases its native
         // memory.
         deflater.end();
      }

      return byteArrayOutputStream.toByteArray();
   }

   /**
    * Copies in 8 KiB chunks until read returns -1; a read of 0 bytes simply loops. Neither stream
    * is closed.
    */
   public static void copyStream(InputStream source, OutputStream target) {
      try {
         byte[] buffer = new byte[8192];

         for (int bytes = source.read(buffer); bytes >= 0; bytes = source.read(buffer)) {
            target.write(buffer, 0, bytes);
         }
      } catch (Throwable throwable) {
         // Any throwable, including IOException, is rethrown unchanged, although this method
         // declares no checked exception.
         throw sneakyThrow(throwable);
      }
   }

   /**
    * Compares classes exactly, so a method returning int does not match Integer.
    */
   public static boolean returnTypeMatches(Method method, TypeRef utype) {
      Class cautype = utype.javaClass();
      cautype.getClass();
      return method.getReturnType().equals(cautype);
   }

   /**
    * Parses a media type such as "Text/HTML; charset=UTF-8" into lowercase type "text" and subtype
    * "html", plus a flat name, value, name, value parameter array. Parameter values keep their
    * case. Text that fits neither the type pattern nor a parameter pattern raises
    * IllegalArgumentException.
    */
   public static ContentType parseMediaType(String value) {
      value.getClass();
      AppMetadata typeMatch = ContentType.TYPE_SUBTYPE.find(value, 0);
      if (typeMatch == null) {
         throw new IllegalArgumentException("No subtype found for: \"" + value + "\"");
      }

      if (typeMatch.groupValues == null) {
         typeMatch.groupValues = new Groups(typeMatch);
      }

      Groups groupValues = typeMatch.groupValues;
      groupValues.getClass();
      String rawType = (String) groupValues.get(1);
      Locale locale = Locale.ROOT;
      String type = rawType.toLowerCase(locale);
      type.getClass();
      if (typeMatch.groupValues == null) {
         typeMatch.groupValues = new Groups(typeMatch);
      }

      Groups subtypeValues = typeMatch.groupValues;
      subtypeValues.getClass();
      String subtype = ((String) subtypeValues.get(2)).toLowerCase(locale);
      subtype.getClass();
      ArrayList parameters = new ArrayList();
      Matcher typeMatcher = typeMatch.matcher;
      // Each parameter search starts from index, the position after the previous match. The loop
      // ends normally once index reaches the end of value.
      int end = ProtocolsUtil.until(typeMatcher.start(), typeMatcher.end()).last;
      int index;
      while (true) {
         index = end + 1;
         if (index >= value.length()) {
            return new ContentType(value, type, subtype, (String[]) parameters.toArray(new String[0]));
         }

         AppMetadata parameter = ContentType.PARAMETER.find(value, index);
         if (parameter == null) {
            break;
         }

         Matcher parameterMatcher = parameter.matcher;
         MatchGroups groups = parameter.groups;
         Group nameGroup = groups.group(1);
         String parameterValue = null;
         String name;
         if (nameGroup != null) {
            name = nameGroup.value;
         } else {
            name = null;
         }

         // A match without a name group is passed over; only the search position advances.
         if (name == null) {
            end = ProtocolsUtil.until(parameterMatcher.start(), parameterMatcher.end()).last;
            continue;
         }

         Group tokenGroup = groups.group(2);
         if (tokenGroup != null) {
            parameterValue = tokenGroup.value;
         }

         // Without a token value, the quoted group must be present. A token wrapped in single
         // quotes and longer than 2 characters is unquoted, for example 'utf-8' becomes utf-8,
         // while '' stays as is.
         if (parameterValue == null) {
            Group quotedGroup = groups.group(3);
            quotedGroup.getClass();
            parameterValue = quotedGroup.value;
         } else if (parameterValue.length() > 0 && StringUtils.charEquals(parameterValue.charAt(0), '\'', false)
               && parameterValue.length() > 0
               && StringUtils.charEquals(parameterValue.charAt(parameterValue.length() - 1), '\'', false)
               && parameterValue.length() > 2) {
            // strip single quotes around a token value
            parameterValue = parameterValue.substring(1, parameterValue.length() - 1);
         }

         // Names and values are stored next to each other, so a parameter's value always follows
         // its name.
         parameters.add(name);
         parameters.add(parameterValue);
         end = ProtocolsUtil.until(parameterMatcher.start(), parameterMatcher.end()).last;
      }

      // The message shows the unparsed remainder and the full input.
      String message = "Parameter is not formatted correctly: \"" + value.substring(index) + "\" for: \"" + value + "\"";
      throw new IllegalArgumentException(message);
   }

   /**
    * Maps a primitive class to its wrapper, for example int to Integer and void to Void. Other
    * classes are returned as they are. The cast requires a ClassRef.
    */
   public static final Class boxedClass(TypeRef obj) {
      obj.getClass();
      Class type = ((ClassRef) obj).javaClass();
      if (type.isPrimitive()) {
         switch (type.getName()) {
            case "double":
               return Double.class;
            case "int":
               return Integer.class;
            case "byte":
               return Byte.class;
            case "char":
               return Character.class;
            case "long":
               return Long.class;
            case "void":
               return Void.class;
            case "boolean":
               return Boolean.class;
            case "float":
               return Float.class;
            case "short":
               return Short.class;
            default:
               break;
         }
      }

      return type;
   }

   public static boolean isContentSizingEnabled(Context context) {
      Context appContext = context.getApplicationContext();
      BaseBundle metaData;

      try {
         // 128 is PackageManager.GET_META_DATA, without which metaData is not filled in.
         metaData = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 128).metaData;
      } catch (PackageManager.NameNotFoundException e) {
         Log.e("ContentSizingFlag", "Could not get metadata", e);
         metaData = null;
      }

      // A missing bundle or a missing key both give false.
      return metaData != null
              ? metaData.getBoolean("io.flutter.embedding.android.EnableContentSizing", false)
              : false;
   }

   /**
    * With a running service, the service itself serves as both context and VPN service, together
    * with its always-on flag. Otherwise the state is read from the given context with no service
    * and the flag false.
    */
   public static AlwaysOnState getVpnConnectionInfo(Context context) {
      context.getClass();
      MelbenorVpnService service = MelbenorVpnService.instance;
      if(service != null) {
         return VpnUtils.getAlwaysOnState(service, service, service.alwaysOn);
      } else {
         return VpnUtils.getAlwaysOnState(context, null, false);
      }
   }

   /**
    * Combines a scope's context with an added one into a new context map.
    */
   public static final ContextMap combineContexts(Scope scope, ContextMap added) {
      ContextMap scopeContext = scope.context();
      Boolean initial = Boolean.FALSE;
      Flag hasCopyable = Flag.HAS_COPYABLE;
      boolean scopeHasCopyable = (Boolean) scopeContext.fold(initial, hasCopyable);
      boolean addedHasCopyable = (Boolean) added.fold(initial, hasCopyable);
      ContextMap combined;
      // If neither context holds copyable elements, they are simply added. Otherwise the elements
      // are folded first, and the added context is copied only when it has copyable elements.
      if(!scopeHasCopyable && !addedHasCopyable) {
         combined = scopeContext.plus(added);
      } else {
         Flag folder = new Flag(2, 5);
         NoContext empty = NoContext.INSTANCE;
         combined = ((ContextMap) scopeContext.fold(empty, folder)).plus(
               (ContextMap) (addedHasCopyable ? added.fold(empty, Flag.FOLD_COPIES) : added));
      }

      // fall back to the default dispatcher when no interceptor is present
      Dispatcher defaultDispatcher = Empty.DEFAULT;
      // combined is never returned twice over with the default dispatcher added, because identity
      // with it is checked first.
      return combined != defaultDispatcher && combined.get(ByteStrings.INTERCEPTOR_KEY) == null
            ? combined.plus(defaultDispatcher) : combined;
   }

   /**
    * Parses "major.minor.patch" with an optional "-suffix"; all three numbers are required.
    * Example: "2.10.3-beta" gives (2, 10, 3, "beta"), "1.2.3" gives release "", and "1.2", null or
    * blank input gives null. A number too large for an int throws NumberFormatException.
    */
   public static Version parseVersion(String version) {
      if(version != null && !TextUtil.isBlank(version)) {
         Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(version);
         if(matcher.matches()) {
            String group = matcher.group(1);
            if(group != null) {
               int major = Integer.parseInt(group);
               group = matcher.group(2);
               if(group != null) {
                  int minor = Integer.parseInt(group);
                  group = matcher.group(3);
                  if(group != null) {
                     int patch = Integer.parseInt(group);
                     String release = matcher.group(4) != null ? matcher.group(4) : "";
                     return new Version(major, minor, patch, Objects.requireNonNull(release));
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Hashes the certificate's encoded public key, not the whole certificate, with SHA-256. The
    * result is "sha256/" followed by the Base64 digest. It stays the same when a certificate is
    * reissued with the same key.
    */
   public static String pinSha256(X509Certificate certificate) throws NoSuchAlgorithmException {
      byte[] hashKey = certificate.getPublicKey().getEncoded();
      hashKey.getClass();
      ByteString leaf = ByteStrings.toByteString(hashKey);
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      messageDigest.update(leaf.data, 0, leaf.size());
      byte[] digest = messageDigest.digest();
      String pin = "sha256/" + new ByteString(Objects.requireNonNull(digest)).base64();
      return pin;
   }

   /**
    * A missing preference gives default settings, and so does any failure while reading or
    * parsing. Corrupt stored JSON therefore silently falls back to defaults.
    */
   public static AppRouting loadAppRouting(Context context) {
      Object result;
      try {
         String stored = context.getSharedPreferences("melbenor_preferences", Context.MODE_PRIVATE).getString("appRouting", null);
         if (stored != null) {
            result = AppRouting.parse(stored);
         } else {
            result = new AppRouting();
         }
      } catch (Throwable e) {
         result = new Failure(e);
      }

      AppRouting fallback = new AppRouting();
      return (AppRouting) (result instanceof Failure ? fallback : result);
   }

   /**
    * Loops because read may return fewer bytes than asked. If the stream ends first,
    * Checks.illegalState is called with the expected count. A capacity of 0 returns an empty array
    * without reading.
    */
   public static byte[] readFully(InputStream stream, int capacity) throws IOException {
      byte[] data = new byte[capacity];
      int offset = 0;

      while(offset < capacity) {
         int read = stream.read(data, offset, capacity - offset);
         if(read < 0) {
            Checks.illegalState(Format.join("Not enough bytes to read: ", capacity));
            return null;
         }

         offset += read;
      }

      return data;
   }

   public static final byte[] readAllBytes(InputStream input) throws IOException {
      // The buffer starts at 8192 bytes, or at the available() estimate when that is larger.
      ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(8192, input.available()));
      copyStream(input, output);
      byte[] content = output.toByteArray();
      content.getClass();
      return content;
   }

   /**
    * Inflates zlib data read from the stream into an array of exactly outputSize bytes. The whole
    * array is returned, so if less is inflated, the tail stays zero. Afterwards exactly byteCount
    * compressed bytes must have been read and the compressed data must have ended. Otherwise an
    * IllegalStateException is thrown.
    */
   public static byte[] inflateStream(FileInputStream stream, int byteCount, int outputSize) throws IOException {
      Inflater inflater = new Inflater();
      byte[] output;
      try {
         output = new byte[outputSize];
         byte[] buffer = new byte[2048];
         int totalRead = 0;
         int totalInflated = 0;

         // Stops at the end of the compressed data, at a dictionary request, or once byteCount
         // bytes have been read. The counter advances by whole reads of up to 2048 bytes.
         while(!inflater.finished() && !inflater.needsDictionary() && totalRead < byteCount) {
            int numBytes = stream.read(buffer);
            if(numBytes < 0) {
               String message = "Invalid zip data. Stream ended after " + totalRead + " bytes. Expected " + byteCount + " bytes";
               throw new IllegalStateException(message);
            }

            inflater.setInput(buffer, 0, numBytes);

            try {
               totalInflated += inflater.inflate(output, totalInflated, outputSize - totalInflated);
               totalRead += numBytes;
            } catch (DataFormatException e) {
               String message = e.getMessage();
               throw new IllegalStateException(message);
            }
         }

         // Because whole reads are counted, a read that goes past byteCount also fails here.
         // Example: byteCount 3000 with two full 2048-byte reads gives 4096.
         if(totalRead != byteCount) {
            String message = "Didn't read enough bytes during decompression. expected=" + byteCount + " actual=" + totalRead;
            throw new IllegalStateException(message);
         }

         if(!inflater.finished()) {
            throw new IllegalStateException("Inflater did not finish");
         }
      } finally {
         // Releases the inflater's native memory on both success and failure.
         inflater.end();
      }

      return output;
   }

   /**
    * Reads exactly byteCount bytes and assembles them least significant first. Example: 0x34, 0x12
    * gives 0x1234. The mask with 255 stops negative bytes from sign-extending into higher bits.
    */
   public static long readLeLong(InputStream stream, int byteCount) throws IOException {
      long value = 0L;
      byte[] bytes = readFully(stream, byteCount);

      for (int i = 0; i < byteCount; ++i) {
         value += (long)(bytes[i] & 255) << i * 8;
      }

      return value;
   }

   /**
    * Looks up the static registerWith(PluginEngine) by reflection and invokes it. Any exception is
    * logged and swallowed, including a missing method or a failure inside registration, so the
    * engine continues without plugins.
    */
   public static void registerPlugins(PluginEngine flutterEngine) {
      try {
         Class[] parameterTypes = new Class[]{PluginEngine.class};
         Method registrant = GeneratedPluginRegistrant.class.getDeclaredMethod("registerWith", parameterTypes);
         registrant.invoke(null, flutterEngine);
      } catch (Exception e) {
         Log.e("GeneratedPluginsRegister", "Tried to automatically register plugins with FlutterEngine (" + flutterEngine + ") but could not find or invoke the GeneratedPluginRegistrant.");
         Log.e("GeneratedPluginsRegister", "Received exception while registering", e);
      }
   }

   /**
    * The cast to T is erased, so the throwable is thrown unchanged and unwrapped. The
    * RuntimeException return type lets callers write "throw sneakyThrow(e)".
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
      throw (T) throwable;
   }
}
