package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExceptionUtils {
    /** Reads the {"enabled":bool,"packages":[..]} form that setAppRouting stores. */
    public static AppRouting parseAppRouting(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        AppRouting routing = new AppRouting();
        routing.enabled = object.getBoolean("enabled");
        JSONArray packages = object.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            routing.packages.add(packages.getString(i));
        }
        return routing;
    }

    /** Equal chars, or with ignoreCase equal in upper or lower case. */
    public static boolean charEquals(char a, char b, boolean ignoreCase) {
        return a == b || ignoreCase && (Character.toUpperCase(a) == Character.toUpperCase(b)
                || Character.toLowerCase(a) == Character.toLowerCase(b));
    }
}
