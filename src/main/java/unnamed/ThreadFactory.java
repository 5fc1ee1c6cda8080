/*
 * Shares its simple name with the JDK interface it implements; threads get default names and take
 * their daemon status from the calling thread.
 */
package unnamed;

/** Plain threads. */
public final class ThreadFactory implements java.util.concurrent.ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
