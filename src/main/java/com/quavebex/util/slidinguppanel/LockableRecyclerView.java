package com.quavebex.util.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose scrolling can be switched off, for the list inside SlidingUpPanelLayoutV2:
 * while the panel is collapsed the list stays still and a drag moves the panel instead. Taps still
 * reach the rows when scrolling is off.
 */
public class LockableRecyclerView extends RecyclerView {
    private boolean scrollingEnabled = true;

    public LockableRecyclerView(@NonNull Context context) {
        super(context);
    }

    public LockableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return scrollingEnabled && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!scrollingEnabled && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return false;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return scrollingEnabled && super.canScrollVertically(direction);
    }
}
