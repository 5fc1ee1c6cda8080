/*
 * Defines the compare-and-set primitives that Cell and Node updates go through, plus static
 * helpers for lists, duration values and the update manifest. Subclasses supply casHead, setNext
 * and setThread. The paired CAS defaults forward to each other.
 */
package unnamed;

import java.util.List;

import org.json.JSONObject;

/**
 * Compare-and-set of a Cell's fields. casResult and casState are one operation (the result slot), as
 * are casTail and casNext (the waiter list); each subclass overrides one of each pair.
 */
public abstract class AtomicHelper {
    public abstract boolean casHead(Cell cell, State state);

    public boolean casResult(Cell cell, Object expected, Object update) {
        return casState(cell, expected, update);
    }

    public boolean casState(Cell cell, Object expected, Object update) {
        return casResult(cell, expected, update);
    }

    public boolean casTail(Cell cell, Node expected, Node update) {
        return casNext(cell, expected, update);
    }

    public boolean casNext(Cell cell, Node expected, Node update) {
        return casTail(cell, expected, update);
    }

    public abstract void setNext(Node node, Node next);

    public abstract void setThread(Node node, Thread thread);

    /** Another name for ProtocolsUtil.listOfSingle. */
    public static List listOf(Object element) {
        return ProtocolsUtil.listOfSingle(element);
    }

    /**
     * Same as listOf: the element in a one-item list.
     */
    public static List toList(Object element) {
        return listOf(element);
    }

    /** A Duration of ms milliseconds in Kotlin's encoding: the value shifted left, low bit 1. */
    public static long toDurationValue(long ms) {
        // 1500 ms gives (1500 << 1) + 1 = 3001.
        return (ms << 1) + 1;
    }

    // The update manifest: a JSON object whose keys are the UpdateInfo field names. A missing key
    // or a wrong type throws JSONException.
    public static UpdateInfo parseManifest(String json) throws org.json.JSONException {
        JSONObject o = new JSONObject(json);
        // The values go to UpdateInfo in this order: versionCode, versionName, notes, size,
        // sha256, url.
        return new UpdateInfo(o.getLong("versionCode"), o.getString("versionName"), o.getString("notes"), o.getLong("size"), o.getString("sha256"), o.getString("url"));
    }
}
