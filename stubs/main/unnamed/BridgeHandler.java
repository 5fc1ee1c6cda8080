// Stand-in for the Flutter embedding's method-call handler (MethodChannel.MethodCallHandler).
package unnamed;

public interface BridgeHandler {
    void handle(BridgeCall call, BridgeCallback callback);
}
