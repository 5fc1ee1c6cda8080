/*
 * Class initialization fixes mainDelay at 0, then reads the kotlinx.coroutines.main.delay system
 * property to choose between loading the fallback executor and loading the default and main
 * dispatchers.
 */
package unnamed;

public abstract class MainDelayConfig {
    public static final int mainDelay;

    // The reads below only force initialization of the referenced classes
    static {
        mainDelay = 0;
        int processors = CoroutineSystemProps.availableProcessors;
        String property = null;
        try {
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException unused) {
        }
        // A missing property, a SecurityException or any value other than "true" (in any letter
        // case) takes the fallback branch.
        if (property != null ? !Boolean.parseBoolean(property) : true) {
            FallbackExecutor fallback = FallbackExecutor.INSTANCE;
        } else {
            BaseDispatcher defaultDispatcher = DispatcherDefaults.defaultDispatcher;
            MainDispatcher main = MainDispatcherHolder.dispatcher;
            MainDispatcher immediate = main.immediate;
            if (main == null) {
                FallbackExecutor fallback = FallbackExecutor.INSTANCE;
            }
        }
    }
}
