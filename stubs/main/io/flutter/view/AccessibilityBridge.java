// Stand-in for the Flutter embedding's accessibility bridge.
package io.flutter.view;

public class AccessibilityBridge {
}
