// Stand-in for the Flutter embedding's reply to a method call (MethodChannel.Result).
package unnamed;

public interface BridgeCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    /** The channel does not know the method. */
    void notSupported();

    /**
     * Extra aliases; MethodChannel.Result has only success, error and notImplemented.
     */
    default void succeed(Object result) {
        success(result);
    }

    default void deliver(Object result) {
        success(result);
    }

    default void fail(String code, String message, Object details) {
        error(code, message, details);
    }
}
