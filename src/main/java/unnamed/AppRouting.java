/*
 * Parses the stored per-app routing JSON into a flag and an ordered package set.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Per-app routing: when enabled, the listed packages bypass the VPN. Off and empty by default. */
public final class AppRouting {
    public boolean enabled;
    public Set<String> packages = new LinkedHashSet<>();

    /** Reads the {"enabled":bool,"packages":[..]} form that setAppRouting stores. */
    public static AppRouting parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        AppRouting routing = new AppRouting();
        // getBoolean and getJSONArray throw JSONException when a key is missing or has another
        // type.
        routing.enabled = object.getBoolean("enabled");
        JSONArray packages = object.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            // The set keeps first-seen order and drops repeats: ["a","b","a"] gives {a, b}.
            routing.packages.add(packages.getString(i));
        }
        return routing;
    }
}
