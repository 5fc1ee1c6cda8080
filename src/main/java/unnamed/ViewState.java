/*
 * Holds one mutable reference to a Flutter AccessibilityBridge, which is null until set.
 */
package unnamed;

public final class ViewState {
    public io.flutter.view.AccessibilityBridge view;
}
