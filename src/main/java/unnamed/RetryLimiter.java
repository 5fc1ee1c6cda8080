/*
 * Limits attempts to one per interval. tryAcquire succeeds once now has reached nextAt, then moves
 * nextAt one interval ahead, and a refused call leaves nextAt unchanged. With interval 5000, calls
 * at 1000, 5999 and 6000 answer true, false and true. nextAt starts at Long.MIN_VALUE, so the
 * first call always succeeds.
 */
package unnamed;

/** Allows one attempt per interval; also says whether checks are asked to wait. Times elapsedRealtime ms. */
public final class RetryLimiter {
    public final long interval;
    public long nextAt = Long.MIN_VALUE;
    /** Unforced checks wait until this time; 0 asks for no wait. */
    public long deferUntil;

    public RetryLimiter(long interval) {
        this.interval = interval;
    }

    public synchronized boolean tryAcquire(long now) {
        if (now < this.nextAt) {
            return false;
        }
        this.nextAt = now + this.interval;
        return true;
    }

    public boolean shouldDefer(long now) {
        return now < this.deferUntil;
    }
}
