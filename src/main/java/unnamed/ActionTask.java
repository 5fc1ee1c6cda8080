/*
 * Runs a profiles or app-routing request off the main thread and hands the outcome back to it. The
 * kind picks the work. A DeliverTask carries a value and an UpdateTask an error code, both through
 * runOnUiThread. Imported text is parsed before it is saved, so a file that fails to parse leaves
 * the stored profiles as they were.
 */
package unnamed;

import android.net.Uri;

import co.melbenor.vpnhub.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Worker for the profiles and apps channels; every answer is posted to the main thread. Kind 2
 * imports the picked document (target is its Uri), kind 1 runs a profiles call, kind 0 an apps
 * call (target is the BridgeCall).
 */
public final class ActionTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object target;
    public final BridgeCallback callback;

    public ActionTask(MainActivity activity, Object target, BridgeCallback callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.callback = callback;
    }

    /**
     * Builds a kind 0 task, a call on the apps channel.
     */
    public ActionTask(BridgeCall call, MainActivity activity, BridgeCallback callback) {
        this(activity, call, callback, 0);
    }

    @Override
    public final void run() {
        try {
            Object value;
            if (kind == 0) {
                BridgeCall call = (BridgeCall) target;
                // Any method other than list and write falls to the last branch.
                if (call.method.equals("list")) {
                    value = VpnHelpers.getAppRoutingMap(activity);
                } else if (call.method.equals("write")) {
                    value = VpnHelpers.setAppRouting(activity, (String) call.payload);
                } else {
                    // "mode": the system's always-on mode, which decides how the routing applies.
                    value = VpnHelpers.getVpnConnectionInfo(activity).toMap();
                }
            } else if (kind == 1) {
                // Only list is served here; the notSupported answer and the early return skip the
                // DeliverTask.
                if (!((BridgeCall) target).method.equals("list")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.notSupported();
                        }
                    });
                    return;
                }
                String stored = activity.getStore().load("external_profiles");
                // With nothing stored, the answer is an empty list instead of an error.
                value = stored == null ? EmptyList.INSTANCE : ProfileParser.list(stored);
            } else {
                // At most 512 KB of UTF-8 text; one byte more marks the file as too large.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                InputStream input = activity.getContentResolver().openInputStream((Uri) target);
                try {
                    byte[] chunk = new byte[8192];
                    int read;
                    // Reading stops once more than 524288 bytes are buffered. A 524288-byte file
                    // ends at the next read of -1 and passes. A 524289-byte file stops at 524289
                    // bytes and fails the check below.
                    while (buffer.size() <= 524288 && (read = input.read(chunk)) >= 0) {
                        buffer.write(chunk, 0, read);
                    }
                } finally {
                    input.close();
                }
                if (buffer.size() > 524288) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // The decoder reports malformed input instead of replacing it.
                String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(buffer.toByteArray())).toString();
                value = ProfileParser.list(text);
                // Reached only after parsing returned, so only text that parsed is stored.
                activity.getStore().save("external_profiles", text);
            }
            activity.runOnUiThread(new DeliverTask(callback, value, kind));
        } catch (Throwable th) {
            // profile_file for the profiles channel, app_routing for the apps channel.
            activity.runOnUiThread(new UpdateTask(kind == 0 ? 3 : 2, callback));
        }
    }
}
