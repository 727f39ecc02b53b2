package com.quavebex.corp.msc15.menu.dynamicgrid;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A GridView whose cells can be dragged to a new place. startEditing turns edit mode on (and
 * drags the given cell); while it is on, touching a cell picks it up, the cell follows the finger
 * and swaps places with the cell under it (DynamicArrayAdapter.reorder), and lifting the finger
 * drops it with a short animation. Item clicks are not delivered in edit mode. stopEditing ends
 * it; the adapter then holds the new order.
 */
public class DynamicGridView extends GridView {

    /**
     * Reports the start of a drag and every swap of two cells.
     */
    public interface DragListener {
        void onDragStarted(int position);

        void onPositionsChanged(int oldPosition, int newPosition);
    }

    private static final int INVALID_ID = -1;
    private static final int INVALID_POINTER_ID = -1;

    /**
     * True while the drop animation runs; the grid ignores touches meanwhile.
     */
    boolean animating = false;

    private boolean editing = false;
    private boolean cellIsMobile = false;
    private BitmapDrawable hoverCell;
    private Rect hoverCellCurrentBounds;
    private Rect hoverCellOriginalBounds;
    private long mobileItemId = INVALID_ID;
    private int activePointerId = INVALID_POINTER_ID;
    private int downX = -1;
    private int downY = -1;
    private DragListener dragListener;
    private AdapterView.OnItemClickListener userItemClickListener;

    public DynamicGridView(Context context) {
        super(context);
        init();
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!editing && isEnabled() && userItemClickListener != null) {
                    userItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.userItemClickListener = listener;
    }

    public void setOnDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public boolean isEditing() {
        return editing;
    }

    public void startEditing(int position) {
        requestDisallowInterceptTouchEvent(true);
        editing = true;
        if (position != INVALID_POSITION) {
            startDragAtPosition(position);
        }
    }

    public void stopEditing() {
        editing = false;
        requestDisallowInterceptTouchEvent(false);
    }

    private DynamicArrayAdapter getDynamicAdapter() {
        return (DynamicArrayAdapter) getAdapter();
    }

    private void startDragAtPosition(int position) {
        View selectedView = getChildAt(position - getFirstVisiblePosition());
        if (selectedView == null) {
            return;
        }
        mobileItemId = getAdapter().getItemId(position);
        hoverCell = createHoverCell(selectedView);
        selectedView.setVisibility(View.INVISIBLE);
        cellIsMobile = true;
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
    }

    /**
     * A bitmap copy of the cell, drawn over the grid at the cell's place.
     */
    private BitmapDrawable createHoverCell(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        hoverCellOriginalBounds = new Rect(v.getLeft(), v.getTop(), v.getLeft() + w, v.getTop() + h);
        hoverCellCurrentBounds = new Rect(hoverCellOriginalBounds);
        drawable.setBounds(hoverCellCurrentBounds);
        return drawable;
    }

    private View getViewForId(long itemId) {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            if (getAdapter().getItemId(first + i) == itemId) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int getPositionForId(long itemId) {
        View v = getViewForId(itemId);
        return v == null ? INVALID_POSITION : getPositionForView(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animating) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                if (editing && isEnabled()) {
                    layoutChildren();
                    startDragAtPosition(pointToPosition(downX, downY));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == INVALID_POINTER_ID) {
                    break;
                }
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                if (cellIsMobile) {
                    int deltaX = (int) event.getX(pointerIndex) - downX;
                    int deltaY = (int) event.getY(pointerIndex) - downY;
                    hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left + deltaX,
                            hoverCellOriginalBounds.top + deltaY);
                    hoverCell.setBounds(hoverCellCurrentBounds);
                    invalidate();
                    handleCellSwitch();
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                touchEventsEnded();
                break;
            case MotionEvent.ACTION_CANCEL:
                touchEventsCancelled();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the pointer that drags the cell ends the drag.
                if (event.getPointerId(event.getActionIndex()) == activePointerId) {
                    touchEventsEnded();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Swaps the dragged cell with the cell under the hover cell's centre.
     */
    private void handleCellSwitch() {
        int mobilePosition = getPositionForId(mobileItemId);
        int targetPosition = pointToPosition(hoverCellCurrentBounds.centerX(), hoverCellCurrentBounds.centerY());
        if (mobilePosition == INVALID_POSITION || targetPosition == INVALID_POSITION
                || targetPosition == mobilePosition || !getDynamicAdapter().canReorder(targetPosition)) {
            return;
        }
        getDynamicAdapter().reorder(mobilePosition, targetPosition);
        if (dragListener != null) {
            dragListener.onPositionsChanged(mobilePosition, targetPosition);
        }
    }

    private void touchEventsEnded() {
        View mobileView = getViewForId(mobileItemId);
        if (cellIsMobile && mobileView != null) {
            cellIsMobile = false;
            activePointerId = INVALID_POINTER_ID;
            hoverCellCurrentBounds.set(mobileView.getLeft(), mobileView.getTop(), mobileView.getRight(), mobileView.getBottom());
            ObjectAnimator dropAnimator = ObjectAnimator.ofObject(hoverCell, "bounds", new RectEvaluator(this), hoverCellCurrentBounds);
            dropAnimator.addUpdateListener(new InvalidateUpdateListener(this));
            dropAnimator.addListener(new ReorderAnimationListener(this, mobileView));
            dropAnimator.start();
        } else {
            touchEventsCancelled();
        }
    }

    private void touchEventsCancelled() {
        View mobileView = getViewForId(mobileItemId);
        if (cellIsMobile) {
            cellIsMobile = false;
        }
        finishReorder(mobileView);
    }

    /**
     * Drop finished: the dragged cell shows again and the hover copy goes away.
     */
    void finishReorder(View view) {
        mobileItemId = INVALID_ID;
        activePointerId = INVALID_POINTER_ID;
        hoverCell = null;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    void onAnimationStateChanged() {
        setEnabled(!animating);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Cells are rebound after every swap, so the dragged item's cell is hidden again here.
        if (getAdapter() == null) {
            return;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            boolean dragged = mobileItemId != INVALID_ID && getAdapter().getItemId(first + i) == mobileItemId;
            getChildAt(i).setVisibility(dragged ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }
}
