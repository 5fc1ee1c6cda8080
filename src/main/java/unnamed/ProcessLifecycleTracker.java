/*
 * Holds counters, sent flags and the registry as plain fields; no logic here updates them.
 */
package unnamed;

/** Counts started and resumed activities to derive the process lifecycle. */
public final class ProcessLifecycleTracker {
    public int mStartedCounter;
    public int mResumedCounter;
    public boolean mPauseSent;
    public boolean mStopSent;
    public LifecycleStateHolder mRegistry;
}
