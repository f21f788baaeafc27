// Stand-in for CommonsWare's TouchListView (cwac-touchlist, not served by any registry): a ListView
// whose rows are dragged by their grabber view to a new position (DropListener) or, with a
// remove_mode, dragged or flung sideways to be removed (RemoveListener). Attributes are
// R.styleable.TouchListView (grabber, normal_height, remove_mode) in src/main/res/values/attrs.xml.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.welvovan.mangawatchman.R;

public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private static final int REMOVE_NONE = -1;
    private static final int REMOVE_FLING = 0;
    private static final int REMOVE_SLIDE_RIGHT = 1;
    private static final int REMOVE_SLIDE_LEFT = 2;

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private final int mGrabberId;
    private final int mRemoveMode;
    private final int mEdgeHeight;

    private Bitmap mDragBitmap;
    private int mDragFrom = INVALID_POSITION;
    private int mDragTo = INVALID_POSITION;
    private float mDragX, mDragY, mDownX;
    private float mTouchOffsetY;
    private VelocityTracker mVelocityTracker;
    private final Paint mDragPaint = new Paint();
    private final Paint mMarkPaint = new Paint();
    private final Rect mRect = new Rect();

    public TouchListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
        float density = context.getResources().getDisplayMetrics().density;
        // normal_height only sets the top and bottom bands that start auto-scrolling, 48dp when
        // unset; the library uses it as the rows' normal height when it resizes rows during a
        // drag.
        mEdgeHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, (int) (48 * density));
        mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, View.NO_ID);
        // Only grabber, normal_height and remove_mode are read; the library's expanded_height and
        // dragndrop_background attributes have no effect here.
        mRemoveMode = a.getInt(R.styleable.TouchListView_remove_mode, REMOVE_NONE);
        a.recycle();
        mDragPaint.setAlpha(200);
        mMarkPaint.setColor(0xFF33B5E5);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && (mDropListener != null || mRemoveListener != null) && startDrag(ev))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragBitmap == null)
            return super.onTouchEvent(ev);
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragX = ev.getX();
                mDragY = ev.getY();
                autoScroll();
                mDragTo = targetPosition();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                mDragX = ev.getX();
                mDragY = ev.getY();
                mVelocityTracker.computeCurrentVelocity(1000);
                int from = mDragFrom;
                int to = targetPosition();
                boolean remove = isRemoveGesture(mVelocityTracker.getXVelocity());
                stopDrag();
                if (remove) {
                    if (mRemoveListener != null) mRemoveListener.remove(from);
                } else if (mDropListener != null && to != INVALID_POSITION) {
                    mDropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mDragBitmap != null) {
            // the dragged row shows faded in its place
            int first = getFirstVisiblePosition();
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setAlpha(first + i == mDragFrom ? 0.3f : 1f);
        }
        super.dispatchDraw(canvas);
        if (mDragBitmap == null)
            return;
        // line where the row would go, then the row under the finger
        View target = mDragTo != INVALID_POSITION ? getChildAt(mDragTo - getFirstVisiblePosition()) : null;
        if (target != null) {
            int y = mDragTo > mDragFrom ? target.getBottom() : target.getTop();
            mRect.set(0, y - 2, getWidth(), y + 2);
            canvas.drawRect(mRect, mMarkPaint);
        }
        float left = mRemoveMode == REMOVE_SLIDE_RIGHT || mRemoveMode == REMOVE_SLIDE_LEFT ? mDragX - mDownX : 0;
        canvas.drawBitmap(mDragBitmap, left, mDragY - mTouchOffsetY, mDragPaint);
    }

    /** Starts dragging when the touch is on the visible grabber of a row. */
    private boolean startDrag(MotionEvent ev) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION)
            return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        View grabber = row != null && mGrabberId != View.NO_ID ? row.findViewById(mGrabberId) : null;
        if (grabber == null || !grabber.isShown())
            return false;
        grabber.getDrawingRect(mRect);
        offsetDescendantRectToMyCoords(grabber, mRect);
        if (!mRect.contains(x, y))
            return false;
        if (row.getWidth() <= 0 || row.getHeight() <= 0)
            return false;
        mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragBitmap));
        mDragFrom = mDragTo = position;
        mDownX = mDragX = ev.getX();
        mDragY = ev.getY();
        mTouchOffsetY = y - row.getTop();
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    private void stopDrag() {
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setAlpha(1f);
        mDragFrom = mDragTo = INVALID_POSITION;
        invalidate();
    }

    /** Position of the row under the dragged row's centre, or the first/last row past the ends. */
    private int targetPosition() {
        if (getChildCount() == 0)
            return INVALID_POSITION;
        float centre = mDragY - mTouchOffsetY + (mDragBitmap != null ? mDragBitmap.getHeight() / 2f : 0);
        int position = pointToPosition(getWidth() / 2, (int) centre);
        if (position != INVALID_POSITION)
            return position;
        if (centre < getChildAt(0).getTop())
            return getFirstVisiblePosition();
        if (centre >= getChildAt(getChildCount() - 1).getBottom())
            return getLastVisiblePosition();
        return mDragTo;
    }

    private boolean isRemoveGesture(float velocityX) {
        float dx = mDragX - mDownX;
        switch (mRemoveMode) {
            case REMOVE_SLIDE_RIGHT:
                return dx > getWidth() / 2f;
            case REMOVE_SLIDE_LEFT:
                return -dx > getWidth() / 2f;
            case REMOVE_FLING:
                return Math.abs(velocityX) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() * 4
                        && Math.abs(dx) > getWidth() / 4f;
            default:
                return false;
        }
    }

    /** Scrolls the list while the dragged row is held near its top or bottom edge. */
    private void autoScroll() {
        int step = mEdgeHeight / 4;
        if (mDragY < mEdgeHeight)
            scrollListBy(-step);
        else if (mDragY > getHeight() - mEdgeHeight)
            scrollListBy(step);
    }
}
