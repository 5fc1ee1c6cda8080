// Stand-in for the device-supplied window extensions API (not served on Maven Central).
package androidx.window.extensions.layout;

import android.content.Context;

import java.util.function.Consumer;

public interface WindowLayoutComponent {
    void addWindowLayoutInfoListener(Context context, Consumer listener);

    void removeWindowLayoutInfoListener(Consumer listener);
}
