/*
 * Accessibility hooks for platform views: bridge attach and detach, plus per-view queries by id.
 */
package unnamed;

public interface PlatformViewDelegate {
    void attachBridge(io.flutter.view.AccessibilityBridge bridge);

    boolean isVirtualView(int id);

    void clearView(int id);

    void detachBridge();
}
