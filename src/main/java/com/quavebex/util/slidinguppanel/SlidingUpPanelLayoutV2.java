package com.quavebex.util.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.customview.widget.ViewDragHelper;

/**
 * Layout with two children: the main content (first) and a panel (second) that slides up from the
 * bottom. Collapsed, only panelHeight pixels of the panel show; expanded, the panel's top reaches
 * the top of the layout. The panel is dragged with the finger, or moved by expandPanel,
 * collapsePanel and scrollPanelTo. While expanded, a downward drag moves the panel only when the
 * scrollable view is at its top or the touch starts within scrollableViewOffset pixels of the
 * panel's top.
 */
public class SlidingUpPanelLayoutV2 extends ViewGroup {

    /**
     * slideOffset goes from 0 (collapsed) to 1 (expanded).
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
    private static final int MIN_FLING_VELOCITY_DP = 400;

    private final ViewDragHelper dragHelper;
    private int panelHeight;
    private boolean dragViewTouchEvents;
    private View scrollableView;
    private int scrollableViewOffset;
    private PanelSlideListener panelSlideListener;
    private float slideOffset = 0f;
    private boolean expanded = false;
    private Boolean reportedState = null;
    private float downY;

    public SlidingUpPanelLayoutV2(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayoutV2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayoutV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        panelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * density + 0.5f);
        dragHelper = ViewDragHelper.create(this, 0.5f, new DragCallback());
        dragHelper.setMinVelocity(MIN_FLING_VELOCITY_DP * density);
    }

    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    public void setEnableDragViewTouchEvents(boolean enabled) {
        dragViewTouchEvents = enabled;
    }

    public void setScrollableView(View view, int offset) {
        scrollableView = view;
        scrollableViewOffset = offset;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    public boolean expandPanel() {
        return slideTo(1f);
    }

    public boolean collapsePanel() {
        return slideTo(0f);
    }

    /**
     * Puts the panel's top at the given y (clamped to the slide range) at once, and reports the new
     * offset and state to the listener.
     */
    public void scrollPanelTo(int top) {
        int range = getSlideRange();
        int clamped = Math.max(getPaddingTop(), Math.min(top, getCollapsedTop()));
        slideOffset = range > 0 ? (float) (getCollapsedTop() - clamped) / range : 0f;
        requestLayout();
        View panel = getPanel();
        if (panel != null) {
            panel.offsetTopAndBottom(clamped - panel.getTop());
            dispatchSlide(panel);
            dispatchState(panel);
        }
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getCollapsedTop() {
        return Math.max(0, getMeasuredHeight() - getPaddingBottom() - panelHeight);
    }

    private int getSlideRange() {
        return getCollapsedTop() - getPaddingTop();
    }

    private int topForOffset(float offset) {
        return getCollapsedTop() - (int) (offset * getSlideRange());
    }

    private boolean slideTo(float offset) {
        View panel = getPanel();
        if (panel == null) {
            return false;
        }
        if (!isLaidOut() || getSlideRange() <= 0) {
            // Not laid out yet: the next layout places the panel there.
            slideOffset = offset;
            requestLayout();
            dispatchState(panel);
            return true;
        }
        if (dragHelper.smoothSlideViewTo(panel, panel.getLeft(), topForOffset(offset))) {
            postInvalidateOnAnimation();
        } else {
            slideOffset = offset;
            dispatchState(panel);
        }
        return true;
    }

    private void dispatchSlide(View panel) {
        if (panelSlideListener != null) {
            panelSlideListener.onPanelSlide(panel, slideOffset);
        }
    }

    /**
     * Reports expanded or collapsed when the panel comes to rest in a state other than the last
     * one reported.
     */
    private void dispatchState(View panel) {
        Boolean state = slideOffset >= 1f ? Boolean.TRUE : slideOffset <= 0f ? Boolean.FALSE : null;
        if (state == null || state.equals(reportedState)) {
            return;
        }
        reportedState = state;
        expanded = state;
        if (panelSlideListener != null) {
            if (expanded) {
                panelSlideListener.onPanelExpanded(panel);
            } else {
                panelSlideListener.onPanelCollapsed(panel);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The main content leaves room for the collapsed panel; the panel may fill the layout.
            int childHeight = i == 0 ? innerHeight - panelHeight : innerHeight;
            child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int top = i == 1 ? topForOffset(slideOffset) : getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        if (panel == null || !isEnabled()) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            // Without child touch events the collapsed panel takes the whole gesture itself.
            if (!dragViewTouchEvents && !expanded && isOverPanel(ev)) {
                dragHelper.processTouchEvent(ev);
                return true;
            }
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !canDrag(ev)) {
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getPanel() == null || !isEnabled()) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        return isOverPanel(ev) || dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING;
    }

    private boolean isOverPanel(MotionEvent ev) {
        View panel = getPanel();
        return panel != null && ev.getY() >= panel.getTop() && ev.getY() < panel.getBottom();
    }

    /**
     * Collapsed, any drag over the panel moves it. Expanded, only a downward drag that starts in the
     * panel's top offset area or while the scrollable view is at its top.
     */
    private boolean canDrag(MotionEvent ev) {
        View panel = getPanel();
        if (panel == null || downY < panel.getTop()) {
            return false;
        }
        if (!expanded) {
            return true;
        }
        boolean downward = ev.getY() > downY;
        boolean inHeader = downY < panel.getTop() + scrollableViewOffset;
        boolean atTop = scrollableView == null || !scrollableView.canScrollVertically(-1);
        return downward && (inHeader || atTop);
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == getPanel();
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return Math.max(getPaddingTop(), Math.min(top, getCollapsedTop()));
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return getSlideRange();
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            int range = getSlideRange();
            slideOffset = range > 0 ? (float) (getCollapsedTop() - top) / range : 0f;
            dispatchSlide(changedView);
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            boolean expand = yvel < 0 || (yvel == 0 && slideOffset > 0.5f);
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topForOffset(expand ? 1f : 0f));
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            View panel = getPanel();
            if (state == ViewDragHelper.STATE_IDLE && panel != null) {
                dispatchState(panel);
            }
        }
    }
}
