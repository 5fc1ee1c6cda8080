// Stand-in for the Flutter embedding's accessibility bridge (obfuscated name kept as the code uses it).
package io.flutter.view;

public class b {
}
