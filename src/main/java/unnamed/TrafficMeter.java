/*
 * sample reports the totals and per-second rates, then overwrites history with the new sample so
 * the next call measures from it. Take history {1000, 500, 2000}, now 3000, uploaded 2500 and
 * downloaded 2000. That gives an upload rate of 2000*1000/2000 = 1000 and a download rate of 0.
 * history must have three slots, and the lock is the meter rather than the array.
 */
package unnamed;

import java.util.Map;

/** Traffic totals and rates (bytes/s) since the previous sample, kept in history {at, uploaded, downloaded}. */
public final class TrafficMeter {
    public synchronized Map sample(long now, long uploaded, long downloaded, long[] history) {
        long elapsed = now - history[0];
        // No rate for the first sample, no time passed, or counters that restarted with a new core
        boolean rated = history[0] > 0 && elapsed > 0 && uploaded >= history[1] && downloaded >= history[2];
        Map result = JsonUtils.mapOf(new Pair("uploaded", uploaded), new Pair("downloaded", downloaded),
                new Pair("uploadRate", rated ? (uploaded - history[1]) * 1000 / elapsed : 0L),
                new Pair("downloadRate", rated ? (downloaded - history[2]) * 1000 / elapsed : 0L));
        // Written even when no rate was computed, so after a counter restart the next sample is
        // measured from the new counters.
        history[0] = now;
        history[1] = uploaded;
        history[2] = downloaded;
        return result;
    }
}
