/*
 * Routes web bridge calls to native Android work. One BridgeDispatcher serves each channel, chosen
 * by kind: profile import and connect, a background list/write/mode channel, appearance
 * preferences, system screens, portal session storage, app updates, and a default VPN channel for
 * status, enrollment, device identity, network checks and connect/disconnect. Branches reply
 * through the BridgeCallback with succeed, fail (a code plus a user-facing message) or
 * notSupported, or they hand the callback to a thread, the executor, a pending activity result or
 * the VPN start. Connect and file-pick requests share pending fields on MainActivity, and a set
 * field makes later requests be refused.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.util.Base64;

import co.melbenor.vpnhub.MainActivity;
import co.melbenor.vpnhub.MelbenorVpnService;

import io.nekohasekai.libbox.Libbox;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A single handle method switches on kind, and any kind other than 0 to 5 falls into the default
 * VPN channel.
 */
public final class BridgeDispatcher implements BridgeHandler {
    // Selects which bridge channel this handler serves.
    public final int kind;
    /**
     * Owning activity: its pending-request fields, store, executor and intent launching are used
     * by every channel.
     */
    public final MainActivity activity;

    public BridgeDispatcher(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void handle(BridgeCall call, BridgeCallback callback) {
        // The channel is fixed at construction, and each case ends in break, so exactly one
        // channel runs per call.
        switch (kind) {
            case 0: {
                // Null check on call: a null call throws NullPointerException here, outside every
                // try, so it reaches the caller rather than the callback; each case starts the
                // same way.
                call.getClass();
                if (((String) call.method).equals("file")) {
                    // Only one document pick may be outstanding. The stored callback is not
                    // answered here, so overwriting it would leave the first request without a
                    // reply; a second request is failed at once instead.
                    if (activity.pendingPickCallback != null) {
                        callback.fail("profile_busy", "Дождитесь выбора файла", null);
                    } else {
                        // Stored before launching so it is already set when request code 702 is
                        // started. On launch failure it is cleared again so later picks are not
                        // blocked.
                        activity.pendingPickCallback = callback;
                        try {
                            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                            // Any MIME type is allowed; the OPENABLE category limits the picker to
                            // documents that can be opened as a stream.
                            intent.setType("*/*");
                            intent.addCategory("android.intent.category.OPENABLE");
                            activity.startActivityForResult(intent, 702);
                        }
                        catch (Exception ex) {
                            activity.pendingPickCallback = null;
                            callback.fail("profile_file", "Не удалось открыть файл", null);
                        }
                    }
                }
                else if (((String) call.method).equals("connect")) {
                    // Every unmet precondition falls through to the throw below, so the catch
                    // reports profile_connect and drops this connect's callback, profile and granted
                    // flag; a connect still waiting keeps its own. Only the two breaks after a start
                    // attempt skip it.
                    try {
                        // Preconditions, in order: no connect already waiting, no profile queued
                        // on the service, the service stopped or needing setup, and no update
                        // install running.
                        if (activity.pendingVpnCallback == null) {
                            if (MelbenorVpnService.pendingProfile == null
                                    && (!MelbenorVpnService.running || VpnHelpers.needsSetup())) {
                                if (!UpdateManager.isInstallInProgress()) {
                                    // Externally imported profiles are kept as one stored string;
                                    // when none is stored, an empty string is used so parseWithKey
                                    // still gets a non-null source.
                                    String externalProfiles = activity.getStore().load("external_profiles");
                                    if (externalProfiles == null) {
                                        externalProfiles = "";
                                    }
                                    String profileKey = (String) call.payload;
                                    // A null key throws here and lands in the catch as
                                    // profile_connect.
                                    profileKey.getClass();
                                    activity.pendingProfile = ProfileParser.parseWithKey(externalProfiles, profileKey);
                                    // VpnService.prepare returns null when this app already holds
                                    // VPN consent, and otherwise returns the system consent
                                    // intent.
                                    Intent consentIntent = VpnService.prepare(activity);
                                    // The callback is parked before either start path, so it is
                                    // already set when resumeVpnStart runs or the consent screen
                                    // opens; on success this method never answers it itself.
                                    activity.pendingVpnCallback = callback;
                                    // permissionGranted is true only when no consent screen is
                                    // needed.
                                    activity.vpnPermissionState.permissionGranted = consentIntent == null;
                                    if (consentIntent == null) {
                                        activity.resumeVpnStart();
                                        break;
                                    } else {
                                        // Request code 701 marks the VPN consent screen; the
                                        // callback stays in pendingVpnCallback rather than being
                                        // answered here.
                                        activity.startActivityForResult(consentIntent, 701);
                                        break;
                                    }
                                }
                            }
                        }
                        throw new IllegalStateException("Check failed.");
                    }
                    catch (Exception ex) {
                        if (activity.pendingVpnCallback == null || activity.pendingVpnCallback == callback) {
                            activity.pendingVpnCallback = null;
                            activity.pendingProfile = null;
                            activity.vpnPermissionState.permissionGranted = false;
                        }
                        callback.fail("profile_connect", "Сначала отключите VPN. Проверьте выбранный профиль.", null);
                    }
                }
                else {
                    // Any other profile method runs as an ActionTask with mode 1 on the activity's
                    // executor, and the callback travels with it.
                    activity.executor.execute(new ActionTask(activity, call, callback, 1));
                }
                break;
            }
            case 1: {
                call.getClass();
                // Only list, write and mode are served. Each accepted call gets its own new Thread
                // running an ActionTask built with a different constructor from the profile
                // channel's one.
                if (!ListsUtil.listOf(new String[]{"list", "write", "mode"}).contains((String) call.method)) {
                    callback.notSupported();
                } else {
                    new Thread(new ActionTask(call, activity, callback)).start();
                }
                break;
            }
            case 2: {
                call.getClass();
                try {
                    // Appearance lives under one key in private SharedPreferences, apart from the
                    // encrypted store used for session and enrollment.
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("melbenor_preferences", Context.MODE_PRIVATE);
                    String method = (String) call.method;
                    if (method.equals("read")) {
                        // Replies with the raw JSON string last written, or null if none was
                        // saved.
                        callback.succeed(sharedPreferences.getString("appearance", null));
                    } else if (method.equals("write")) {
                        String appearance = (String) call.payload;
                        // A payload longer than 8192 characters is refused before parsing; for
                        // example, a 9000-character string fails here and the caller sees
                        // preferences_storage.
                        if (appearance.length() > 8192) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        JSONObject appearanceJson = new JSONObject(appearance);
                        // theme must be exactly dark, light or system; getString throws if it is
                        // missing.
                        if (!ListsUtil.listOf(new String[]{"dark", "light", "system"}).contains(appearanceJson.getString("theme"))) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // Both lookups only validate and their values are discarded: getBoolean
                        // throws when the key is missing or cannot be read as a boolean.
                        appearanceJson.getBoolean("connectionDetails");
                        appearanceJson.getBoolean("confirmDisconnect");
                        // bypassLocalSites may not change while the VPN runs: a stored false or
                        // absent value against an incoming true fails, so that setting can only
                        // change while disconnected.
                        if (MelbenorVpnService.running) {
                            String stored = sharedPreferences.getString("appearance", "{}");
                            if (new JSONObject(stored != null ? stored : "{}").optBoolean("bypassLocalSites", false) != appearanceJson.optBoolean("bypassLocalSites", false)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        }
                        // The payload string is stored as received, not the parsed object. commit
                        // writes synchronously, and a false result becomes the same error as a bad
                        // payload.
                        if (!sharedPreferences.edit().putString("appearance", appearance).commit()) {
                            throw new IllegalStateException("Check failed.");
                        }
                        callback.succeed(null);
                    } else {
                        callback.notSupported();
                    }
                }
                catch (Exception ex) {
                    callback.fail("preferences_storage", "Не удалось сохранить настройки", null);
                }
                break;
            }
            case 3: {
                call.getClass();
                try {
                    String method = (String) call.method;
                    // The hash comparisons only narrow the choice. Each branch then checks the
                    // name with equals, so a different method with the same hash goes to
                    // notSupported.
                    int hashCode = method.hashCode();
                    if (hashCode != -2112427676) {
                        if (hashCode != -1873758921) {
                            if (hashCode == 1756862680 && method.equals("shareInvitation")) {
                                Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", "VPN Hub\nhttps://portal.example\nПодключайтесь к VPN через выбранную страну.");
                                activity.startActivity(Intent.createChooser(shareIntent, "Пригласить друга в VPN Hub"));
                            } else {
                                // Unknown methods break early so the shared succeed after the
                                // branches is never reached.
                                callback.notSupported();
                                break;
                            }
                        } else if (method.equals("vpnSettings")) {
                            activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                        } else {
                            callback.notSupported();
                            break;
                        }
                    } else if (method.equals("appSettings")) {
                        // Opens this app's own details screen through a package: URI built from
                        // the running package name.
                        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                    } else {
                        callback.notSupported();
                        break;
                    }
                    // Success only means the intent was started; nothing the user does on that
                    // screen is reported back.
                    callback.succeed(null);
                }
                catch (Exception ex) {
                    // startActivity failures, such as no activity able to handle the intent, end
                    // up here.
                    callback.fail("action_unavailable", "Android не смог открыть этот раздел", null);
                }
                break;
            }
            case 4: {
                call.getClass();
                try {
                    String method = (String) call.method;
                    int hashCode = method.hashCode();
                    // Same hash-then-equals dispatch as the system screen channel; names that do
                    // not match reply notSupported.
                    if (hashCode != 3496342) {
                        if (hashCode != 94746189) {
                            if (hashCode == 113399775 && method.equals("write")) {
                                String session = (String) call.payload;
                                JSONObject sessionJson = new JSONObject(session);
                                // The session must belong to the portal origin, compared through
                                // VpnHelpers.objectsEqual.
                                if (!VpnHelpers.objectsEqual(sessionJson.getString("origin"), "https://portal.example")) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                String cookie = sessionJson.getString("cookie");
                                // The cookie must be exactly the __Host-zv_session name followed
                                // by 64 lowercase hex characters. matches() needs the whole
                                // string, so extra attributes such as a trailing ; Path=/ are
                                // rejected.
                                Pattern cookiePattern = Pattern.compile("__Host-zv_session=[a-f0-9]{64}");
                                if (!cookiePattern.matcher(cookie).matches()) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                String csrf = sessionJson.getString("csrf");
                                // The CSRF token must be exactly 48 lowercase hex characters, so
                                // uppercase hex fails.
                                Pattern csrfPattern = Pattern.compile("[a-f0-9]{48}");
                                if (!csrfPattern.matcher(csrf).matches()) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                // The raw session JSON is saved unchanged, including any fields
                                // beyond the three checked.
                                activity.getStore().save("session", session);
                                callback.succeed(null);
                            } else {
                                callback.notSupported();
                                break;
                            }
                        } else if (!method.equals("clear")) {
                            callback.notSupported();
                            break;
                        } else if (!activity.getStore().prefs.edit().remove("session").commit()) {
                            throw new IllegalStateException("Check failed.");
                        } else {
                            callback.succeed(null);
                        }
                    } else if (method.equals("read")) {
                        // May reply null when no session was saved.
                        callback.succeed(activity.getStore().load("session"));
                    } else {
                        callback.notSupported();
                    }
                }
                catch (Exception ex) {
                    callback.fail("session_storage", "Не удалось открыть защищённую сессию", null);
                }
                break;
            }
            case 5: {
                call.getClass();
                // All update work goes through the UpdateManager singleton. Each successful method
                // replies with a getStatus snapshot taken after its action.
                try {
                    switch ((String) call.method) {
                        case "check":
                            UpdateManager updater = UpdateManager.INSTANCE;
                            updater.checkForUpdates();
                            callback.succeed(updater.getStatus());
                            break;
                        case "download":
                            UpdateManager downloadUpdater = UpdateManager.INSTANCE;
                            // Both arguments are required: a missing one fails its null check and
                            // the call replies update_error.
                            Object ticket = call.argument("ticket");
                            ticket.getClass();
                            String ticketValue = (String) ticket;
                            Object versionCode = call.argument("versionCode");
                            versionCode.getClass();
                            // versionCode may arrive as any Number and is converted with
                            // longValue; for example, an Integer 42 gives 42 and a Double 42.9
                            // also gives 42.
                            downloadUpdater.startDownload(activity, ticketValue, ((Number) versionCode).longValue());
                            callback.succeed(downloadUpdater.getStatus());
                            break;
                        case "cancel":
                            UpdateManager cancelUpdater = UpdateManager.INSTANCE;
                            // Cancel sets the static flags directly. The live connection is read
                            // once into a local variable, so a concurrent clear cannot null it
                            // between the check and disconnect.
                            UpdateManager.downloadCancelled = true;
                            UpdateManager.downloadRequested = false;
                            HttpURLConnection httpURLConnection = UpdateManager.activeConnection;
                            if (httpURLConnection != null) {
                                httpURLConnection.disconnect();
                            }
                            callback.succeed(cancelUpdater.getStatus());
                            break;
                        case "status":
                            callback.succeed(UpdateManager.INSTANCE.getStatus());
                            break;
                        case "install":
                            UpdateManager installUpdater = UpdateManager.INSTANCE;
                            // If install throws, the call replies update_error instead of a
                            // status.
                            installUpdater.install(activity);
                            callback.succeed(installUpdater.getStatus());
                            break;
                        default:
                            callback.notSupported();
                            break;
                    }
                }
                catch (Exception ex) {
                    callback.fail("update_error", "Не удалось выполнить обновление. Повторите попытку.", null);
                }
                break;
            }
            default: {
                call.getClass();
                try {
                    String method = (String) call.method;
                    switch (method) {
                        case "status":
                            // The status map is built fresh from the activity on each call.
                            callback.succeed(VpnHelpers.buildStatusMap(activity));
                            break;
                        case "readEnrollment":
                            // Replies with the stored enrollment JSON, or null if none was saved.
                            callback.succeed(activity.getStore().load("enrollment"));
                            break;
                        case "saveEnrollment":
                            String enrollment = (String) call.payload;
                            JSONObject enrollmentJson = new JSONObject(enrollment);
                            // Only lengths are checked for the two ids: 36 fits a hyphenated UUID,
                            // but any 36-character string passes.
                            if (enrollmentJson.getString("deviceId").length() != 36 || enrollmentJson.getString("userId").length() != 36) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            String enrollmentToken = enrollmentJson.getString("deviceToken");
                            // deviceToken must be exactly 64 lowercase hex characters.
                            Pattern tokenPattern = Pattern.compile("[a-f0-9]{64}");
                            if (!tokenPattern.matcher(enrollmentToken).matches()) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            activity.getStore().save("enrollment", enrollment);
                            callback.succeed(null);
                            break;
                        case "clearEnrollment":
                            // Enrollment and resume are removed in one editor with one commit; a
                            // false commit replies native_error.
                            if (!activity.getStore().prefs.edit().remove("enrollment").remove("resume").commit()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            callback.succeed(null);
                            break;
                        case "capabilities":
                            // deviceTested is always false, and core reports the linked Libbox
                            // version.
                            callback.succeed(JsonUtils.toJson(new Pair("implemented", Boolean.TRUE), new Pair("platform", "android"), new Pair("core", Libbox.version()), new Pair("deviceTested", Boolean.FALSE)));
                            break;
                        case "rotateIdentity":
                        case "identity":
                            String identityId = (String) call.payload;
                            identityId.getClass();
                            // Only canonical UUID text is accepted, because the parsed UUID must
                            // print back identically. For example,
                            // 123E4567-E89B-12D3-A456-426614174000 parses but prints in lowercase,
                            // so it is rejected. Text that cannot be parsed throws and replies
                            // native_error.
                            if (!VpnHelpers.objectsEqual(UUID.fromString(identityId).toString(), identityId)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            if (((String) call.method).equals("rotateIdentity")) {
                                // Rotation is refused while the VPN service runs. Otherwise the id
                                // is passed to the store's clear and the reply carries no value.
                                if (MelbenorVpnService.running) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                activity.getStore().clear(identityId);
                                callback.succeed(null);
                            } else {
                                EncryptedStore store = activity.getStore();
                                String publicKey = store.load("identity:".concat(identityId));
                                // The random value is created once per identityId and reused on
                                // later calls. 32 bytes with NO_WRAP encode to 44 chars
                                // with no line break.
                                if (publicKey == null) {
                                    byte[] keyBytes = new byte[32];
                                    new SecureRandom().nextBytes(keyBytes);
                                    publicKey = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
                                    String key = "identity:".concat(identityId);
                                    store.save(key, publicKey);
                                }
                                // The device token comes from the store's getOrCreateToken for
                                // this id, separately from the random value above.
                                String identityToken = activity.getStore().getOrCreateToken(identityId);
                                // The display name is Android · followed by Build.MODEL passed
                                // through StringSearch.truncate with 40.
                                String name = "Android \u00b7 ".concat(StringSearch.truncate(Build.MODEL, 40));
                                // enrollmentVersion is fixed at 1.
                                callback.succeed(JsonUtils.toJson(new Pair("publicKey", publicKey), new Pair("deviceToken", identityToken), new Pair("platform", "android"), new Pair("name", name), new Pair("enrollmentVersion", 1)));
                            }
                            break;
                        case "location":
                            // location and probe both run IpCheckTask on a fresh thread, with
                            // modes 1 and 0; the callback goes with the task and this method sends
                            // no reply itself.
                            new Thread(new IpCheckTask(activity, callback, 1)).start();
                            break;
                        case "systemMode":
                            callback.succeed(VpnHelpers.getVpnConnectionInfo(activity).systemMode());
                            break;
                        case "reconnect":
                            // Reconnect needs a running service and VPN consent still held
                            // (prepare returns null); otherwise the call replies native_error.
                            if (!MelbenorVpnService.running || VpnService.prepare(activity) != null) {
                                throw new IllegalStateException("Check failed.");
                            }
                            // Success only means the RECONNECT intent was handed to startService,
                            // not that the reconnect finished.
                            activity.startService(new Intent(activity, MelbenorVpnService.class).setAction("co.melbenor.vpnhub.RECONNECT"));
                            callback.succeed(null);
                            break;
                        case "probe":
                            new Thread(new IpCheckTask(activity, callback, 0)).start();
                            break;
                        case "disconnect":
                            // Any queued profile is dropped first, even when always-on mode then
                            // refuses the disconnect.
                            activity.pendingProfile = null;
                            if (VpnHelpers.getVpnConnectionInfo(activity).alwaysOn) {
                                callback.fail("always_on", "Постоянная VPN управляется в настройках Android", null);
                            } else {
                                // A stopped service still gets success, so repeating disconnect
                                // does no harm.
                                if (MelbenorVpnService.running) {
                                    activity.startService(new Intent(activity, MelbenorVpnService.class).setAction("co.melbenor.vpnhub.STOP"));
                                }
                                callback.succeed(null);
                            }
                            break;
                        case "connect":
                            // Unlike the profile channel's connect, busy states reply vpn_busy
                            // here, and a profile already queued on the service is not checked.
                            if (activity.pendingVpnCallback == null) {
                                if (!MelbenorVpnService.running || VpnHelpers.needsSetup()) {
                                    if (UpdateManager.isInstallInProgress()) {
                                        callback.fail("update_busy", "Дождитесь обновления", null);
                                    } else {
                                        VpnProfile profile;
                                        try {
                                            String profileJson = (String) call.payload;
                                            profileJson.getClass();
                                            // A parse failure is answered here as invalid_profile,
                                            // and the break leaves all pending state untouched.
                                            profile = ProfileParser.parse(profileJson);
                                        }
                                        catch (Exception ex) {
                                            callback.fail("invalid_profile", "Параметры VPN не приняты", null);
                                            break;
                                        }
                                        // As in the profile channel, the profile and callback are
                                        // set before consent. With consent already held the start
                                        // resumes at once; otherwise the consent screen opens with
                                        // 701.
                                        activity.pendingProfile = profile;
                                        Intent consentIntent = VpnService.prepare(activity);
                                        activity.pendingVpnCallback = callback;
                                        activity.vpnPermissionState.permissionGranted = consentIntent == null;
                                        if (consentIntent == null) {
                                            activity.resumeVpnStart();
                                        } else {
                                            activity.startActivityForResult(consentIntent, 701);
                                        }
                                    }
                                } else {
                                    callback.fail("vpn_busy", "VPN уже запускается", null);
                                }
                            } else {
                                callback.fail("vpn_busy", "VPN уже запускается", null);
                            }
                            break;
                        default:
                            callback.notSupported();
                            break;
                    }
                }
                catch (Exception ex) {
                    // A failing connect resets all three pending fields without checking who owns
                    // pendingVpnCallback, unlike the profile channel; other methods leave them
                    // alone.
                    if (((String) call.method).equals("connect")) {
                        activity.pendingVpnCallback = null;
                        activity.pendingProfile = null;
                        activity.vpnPermissionState.permissionGranted = false;
                    }
                    // Every other failure in this channel, validation errors included, shares
                    // native_error.
                    callback.fail("native_error", "Не удалось выполнить действие VPN", null);
                }
                break;
            }
        }
    }
}
