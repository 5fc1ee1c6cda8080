/*
 * Content observer that calls its owner's refresh whenever observed content changes, including
 * changes the app makes itself, but only while the owner has a listener set.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {
    public final ObserverOwner owner;

    public SettingsObserver(ObserverOwner owner, Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (this.owner.listener == null) {
            return;
        }
        this.owner.refresh();
    }
}
