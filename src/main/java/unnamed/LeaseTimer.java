/*
 * Converts a wall-clock expiry into elapsed-time deadlines, so wall-clock changes after scheduling
 * do not move them.
 */
package unnamed;

/** When the lease is next renewed (halfway to its expiry) or retried; all times elapsedRealtime ms. */
public final class LeaseTimer {
    /** True while the next call is the renewal of a fresh lease, false while retrying. */
    public boolean renewed;
    public long retryAt;
    public long renewAt;
    public long expiresAt;

    public void scheduleRenewal(long expiresAtWall, long nowWall, long nowElapsed) {
        // E.g. expiry 10000 ms ahead with elapsed time 5000 gives expiresAt 15000 and renewAt
        // 10000.
        long left = expiresAtWall - nowWall;
        this.expiresAt = nowElapsed + left;
        this.renewAt = nowElapsed + left / 2;
        this.renewed = true;
    }

    public boolean isExpired(long nowElapsed) {
        return nowElapsed >= this.expiresAt;
    }

    public long dueAt() {
        return this.renewed ? this.renewAt : this.retryAt;
    }
}
