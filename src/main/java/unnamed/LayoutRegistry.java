/*
 * Registration takes an executor alongside the consumer; removal needs only the consumer.
 */
package unnamed;

import android.content.Context;

/** Window layout updates for consumers, per Context. */
public interface LayoutRegistry {
    void addListener(Context context, CallbackExecutor executor, LayoutConsumer consumer);

    void removeListener(LayoutConsumer consumer);
}
