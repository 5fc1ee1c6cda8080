// Stand-in for the VPN core library's io.nekohasekai.libbox.CommandServer (a native library not served
// by Maven Central): a core started on the tunnel with a JSON config. It moves no traffic: it only counts
// the bytes that arrive on the tunnel as uploaded (nothing comes back, so downloaded stays 0). Start
// errors carry the texts of the real core's failures.
package io.nekohasekai.libbox;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommandServer {
    public final String config;
    public final ParcelFileDescriptor tun;
    private FileInputStream input;
    private long uploaded;

    public CommandServer(String config, ParcelFileDescriptor tun) {
        this.config = config;
        this.tun = tun;
    }

    public void start() throws Exception {
        JSONObject options;
        try {
            options = new JSONObject(config);
        } catch (JSONException | NullPointerException e) {
            throw new Exception("decode config: " + e.getMessage());
        }
        JSONObject experimental = options.optJSONObject("experimental");
        if (experimental != null && experimental.has("clash_api")) {
            throw new Exception("create service: clash api is not included in this build");
        }
        if (tun == null || tun.getFileDescriptor() == null || !tun.getFileDescriptor().valid()) {
            throw new Exception("configure tun interface: invalid file descriptor");
        }
        input = new FileInputStream(tun.getFileDescriptor());
    }

    /** {"uploaded","downloaded"}: bytes read from the tunnel so far, and none written back. */
    public synchronized String getTrafficTotals() throws IOException {
        // Drains only what available() reports, so it never blocks.
        if (input != null && tun.getFileDescriptor().valid()) {
            byte[] buffer = new byte[8192];
            for (int available = input.available(); available > 0; available = input.available()) {
                int read = input.read(buffer, 0, Math.min(available, buffer.length));
                if (read < 0) {
                    break;
                }
                uploaded += read;
            }
        }
        return "{\"uploaded\":" + uploaded + ",\"downloaded\":0}";
    }

    public String getExternalStats() throws IOException {
        return getTrafficTotals();
    }

    /** Drops open connections; the stand-in holds none. */
    public void closeConnections() {
    }

    public synchronized void close() {
        // Only drops the stream: the tunnel descriptor stays open, and later totals repeat the
        // last count.
        input = null;
    }
}
