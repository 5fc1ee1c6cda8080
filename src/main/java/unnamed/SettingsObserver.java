package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {
    public final ObserverOwner owner;

    public SettingsObserver(ObserverOwner observer, Handler handler) {
        super(handler);
        this.owner = observer;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(boolean z) {
        super.onChange(z);
        ObserverOwner owner = this.owner;
        // Without a listener there is nobody to notify, so the refresh is skipped.
        if (owner.listener == null) {
            return;
        }
        owner.refresh();
    }
}
