/*
 * Turns stored JSON text into VpnProfile objects: leased profiles come from parse, external ones
 * from parseWithKey and list, which share parseEntry. Required fields use org.json getters that
 * throw JSONException when absent or of the wrong type.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads profiles; any bad input throws. */
public final class ProfileParser {
    /**
     * A leased profile: {"leaseId","nodeId","host","resolvedAddress"?,"expiresAt","config",
     * "fallbackConfig"?}.
     */
    public static VpnProfile parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        VpnProfile profile = new VpnProfile();
        profile.leaseId = object.getString("leaseId");
        VpnUtils.requireUuid(profile.leaseId);
        profile.nodeId = object.getString("nodeId");
        // nodeId must be a key of the static VpnProfile.nodes map; otherwise this throws
        // IllegalArgumentException, which is not a JSONException.
        if (!VpnProfile.nodes.containsKey(profile.nodeId)) {
            throw new IllegalArgumentException("Unknown node: " + profile.nodeId);
        }
        profile.host = object.getString("host");
        // isNull is true both for a missing key and for an explicit JSON null, so both give null.
        profile.resolvedAddress = object.isNull("resolvedAddress") ? null : object.getString("resolvedAddress");
        profile.expiresAt = object.getLong("expiresAt");
        // Stored as re-serialised text, so spacing may differ from the input.
        profile.config = object.getJSONObject("config").toString();
        // optJSONObject gives null when the key is missing or not an object, so a non-object
        // fallback is dropped without error.
        JSONObject fallback = object.optJSONObject("fallbackConfig");
        profile.fallbackConfig = fallback != null ? fallback.toString() : null;
        return profile;
    }

    /** One entry of the stored external profiles, {"<key>": {"name", "config"}, ...}. */
    public static VpnProfile parseWithKey(String text, String key) throws JSONException {
        // The key becomes profileId; a missing key throws JSONException.
        return parseEntry(key, new JSONObject(text).getJSONObject(key));
    }

    /** The [{"key","name"}] list of external profiles text; throws unless every entry parses. */
    public static List list(String text) throws JSONException {
        JSONObject profiles = new JSONObject(text);
        ArrayList list = new ArrayList();
        // Entries follow the iteration order of keys().
        for (Iterator keys = profiles.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            VpnProfile profile = parseEntry(key, profiles.getJSONObject(key));
            // Only key and name are returned; the parsed config is dropped.
            list.add(JsonUtils.mapOf(new Pair("key", key), new Pair("name", profile.profileName)));
        }
        return list;
    }

    static VpnProfile parseEntry(String key, JSONObject entry) throws JSONException {
        VpnProfile profile = new VpnProfile();
        profile.profileId = key;
        profile.profileName = entry.getString("name");
        profile.config = entry.getJSONObject("config").toString();
        return profile;
    }

    /** A copy of the list. */
    public static List copyOf(List list) {
        // Shallow copy: the list is new, its elements are shared.
        return new ArrayList(list);
    }
}
