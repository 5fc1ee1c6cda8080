// Stand-in for the Flutter embedding's method call (MethodCall): a method name and its arguments.
package unnamed;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeCall {
    public static BridgeCall instance;
    public Object method;
    /** The raw arguments: text, or a map. */
    public Object payload;

    public BridgeCall(String method, Object payload) {
        this.method = method;
        this.payload = payload;
    }

    public BridgeCall(int kind) {
    }

    /** The named argument of a map payload, or of a JSON object sent as text; null when absent. */
    public Object argument(String key) throws JSONException {
        // Unlike MethodCall, a text payload is parsed as JSON, and JSONObject.NULL becomes null.
        if (payload instanceof Map) return ((Map) payload).get(key);
        Object value = payload == null ? null : new JSONObject((String) payload).opt(key);
        return value == JSONObject.NULL ? null : value;
    }
}
