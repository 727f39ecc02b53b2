package app.core.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores repeated taps: a click within 1000 ms of the last accepted one is
 * dropped, so a double tap opens one screen or starts one export, not two.
 */
public abstract class ClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 1000L;
    private long lastClickTime = 0L;

    public abstract void onClicked(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0L && now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onClicked(v);
    }
}
