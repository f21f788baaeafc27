// Stand-in for the app's VerticalViewPager kept with ViewPagerIndicator (not served by any
// registry): a pager whose pages lie one under another and are paged by vertical drags and flings,
// with the page lifecycle and change callbacks of support-v4's ViewPager.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VerticalViewPager extends ViewGroup {

    private static final int MAX_SETTLE_DURATION = 600; // ms
    private static final int MIN_FLING_VELOCITY = 400; // dp per second
    private static final int MIN_FLING_DISTANCE = 25; // dp

    private static class ItemInfo {
        Object object;
        int position;
    }

    private static final Comparator<ItemInfo> BY_POSITION = new Comparator<ItemInfo>() {
        @Override
        public int compare(ItemInfo a, ItemInfo b) {
            return a.position - b.position;
        }
    };

    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private VerticalPagerAdapter mAdapter;
    private DataSetObserver mObserver;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private int mPageMargin;
    private Drawable mMarginDrawable;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private final Scroller mScroller;
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(0, mScroller.getCurrY());
                pageScrolled(getScrollY());
                if (!mScroller.isFinished()) {
                    postOnAnimation(this);
                    return;
                }
            }
            completeScroll();
        }
    };

    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private float mInitialX, mInitialY, mLastY;
    private int mActivePointerId = -1;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private final int mFlingDistance;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(true);
        setFocusable(true);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingDistance = (int) (MIN_FLING_DISTANCE * density);
    }

    public void setAdapter(VerticalPagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            for (ItemInfo ii : mItems)
                mAdapter.destroyItem(this, ii.position, ii.object);
            mItems.clear();
            removeAllViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (adapter != null) {
            if (mObserver == null) {
                mObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        dataSetChanged();
                    }

                    @Override
                    public void onInvalidated() {
                        dataSetChanged();
                    }
                };
            }
            adapter.registerDataSetObserver(mObserver);
            populate();
            requestLayout();
        }
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false, 0);
    }

    /** Number of pages kept on each side of the current one. */
    public void setOffscreenPageLimit(int limit) {
        limit = Math.max(1, limit);
        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            populate();
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /** Gap in pixels between pages. */
    public void setPageMargin(int marginPixels) {
        mPageMargin = marginPixels;
        requestLayout();
    }

    /** Drawable that fills the gap between pages. */
    @SuppressWarnings("deprecation")
    public void setPageMarginDrawable(int resId) {
        mMarginDrawable = getContext().getResources().getDrawable(resId);
        setWillNotDraw(mMarginDrawable == null);
        invalidate();
    }

    // ----- pages

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        if (mAdapter == null || mAdapter.getCount() <= 0)
            return;
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (!always && item == mCurItem && !mItems.isEmpty())
            return;
        boolean dispatchSelected = item != mCurItem;
        mCurItem = item;
        populate();
        int destY = item * stride();
        if (smoothScroll) {
            smoothScrollTo(destY, velocity);
        } else {
            mScroller.abortAnimation();
            removeCallbacks(mScrollStep);
            scrollTo(0, destY);
            pageScrolled(destY);
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
        }
        if (dispatchSelected && mOnPageChangeListener != null)
            mOnPageChangeListener.onPageSelected(item);
    }

    /** Keeps pages within the offscreen limit of the current one created, and no others. */
    private void populate() {
        if (mAdapter == null)
            return;
        int count = mAdapter.getCount();
        int start = Math.max(0, mCurItem - mOffscreenPageLimit);
        int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < start || ii.position > end) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = mAdapter.instantiateItem(this, pos);
                mItems.add(ii);
            }
        }
        Collections.sort(mItems, BY_POSITION);
    }

    private void dataSetChanged() {
        int count = mAdapter.getCount();
        int newCurItem = mCurItem;
        boolean needPopulate = false;
        for (int i = 0; i < mItems.size(); i++) {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == VerticalPagerAdapter.POSITION_UNCHANGED)
                continue;
            if (newPos == VerticalPagerAdapter.POSITION_NONE) {
                mItems.remove(i--);
                mAdapter.destroyItem(this, ii.position, ii.object);
                needPopulate = true;
                if (ii.position == mCurItem)
                    newCurItem = Math.max(0, Math.min(mCurItem, count - 1));
                continue;
            }
            if (newPos != ii.position) {
                if (ii.position == mCurItem)
                    newCurItem = newPos;
                ii.position = newPos;
                needPopulate = true;
            }
        }
        Collections.sort(mItems, BY_POSITION);
        newCurItem = count > 0 ? Math.max(0, Math.min(newCurItem, count - 1)) : 0;
        needPopulate |= mItems.size() < Math.min(count, 2 * mOffscreenPageLimit + 1);
        if (newCurItem != mCurItem && count > 0) {
            setCurrentItemInternal(newCurItem, false, true, 0);
        } else if (needPopulate) {
            mCurItem = newCurItem;
            populate();
        }
        requestLayout();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems)
            if (ii.position == position) return ii;
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems)
            if (mAdapter.isViewFromObject(child, ii.object)) return ii;
        return null;
    }

    private int pageHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int stride() {
        return pageHeight() + mPageMargin;
    }

    // ----- layout and drawing

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params != null ? params : generateDefaultLayoutParams());
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int ws = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
                child.measure(ws, hs);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        int stride = height + mPageMargin;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii == null || child.getVisibility() == GONE)
                continue;
            int top = getPaddingTop() + ii.position * stride;
            child.layout(getPaddingLeft(), top, getPaddingLeft() + width, top + height);
        }
        if (mScroller.isFinished() && !mIsBeingDragged && getScrollY() != mCurItem * stride)
            scrollTo(0, mCurItem * stride);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMarginDrawable == null || mPageMargin <= 0 || mAdapter == null)
            return;
        int height = pageHeight();
        int last = mAdapter.getCount() - 1;
        for (ItemInfo ii : mItems) {
            if (ii.position >= last)
                continue;
            int top = getPaddingTop() + ii.position * (height + mPageMargin) + height;
            mMarginDrawable.setBounds(getPaddingLeft(), top, getWidth() - getPaddingRight(), top + mPageMargin);
            mMarginDrawable.draw(canvas);
        }
    }

    // ----- scrolling

    private void smoothScrollTo(int y, int velocity) {
        removeCallbacks(mScrollStep);
        mScroller.abortAnimation();
        int sy = getScrollY();
        int dy = y - sy;
        if (dy == 0) {
            completeScroll();
            return;
        }
        setScrollState(ViewPager.SCROLL_STATE_SETTLING);
        int height = Math.max(1, pageHeight());
        int duration = (int) ((Math.abs(dy) / (float) height + 1) * 200);
        velocity = Math.abs(velocity);
        if (velocity > 0)
            duration = Math.min(duration, 4 * Math.round(1000f * Math.abs(dy) / velocity));
        duration = Math.max(1, Math.min(duration, MAX_SETTLE_DURATION));
        mScroller.startScroll(0, sy, 0, dy, duration);
        postOnAnimation(mScrollStep);
    }

    private void completeScroll() {
        removeCallbacks(mScrollStep);
        mScroller.abortAnimation();
        int destY = mCurItem * stride();
        if (getScrollY() != destY) {
            scrollTo(0, destY);
            pageScrolled(destY);
        }
        setScrollState(ViewPager.SCROLL_STATE_IDLE);
    }

    private void pageScrolled(int scrollY) {
        int stride = stride();
        if (mOnPageChangeListener == null || stride <= 0)
            return;
        int position = (int) Math.floor(scrollY / (float) stride);
        int offsetPixels = scrollY - position * stride;
        mOnPageChangeListener.onPageScrolled(position, offsetPixels / (float) stride, offsetPixels);
    }

    private void setScrollState(int state) {
        if (mScrollState == state)
            return;
        mScrollState = state;
        if (mOnPageChangeListener != null)
            mOnPageChangeListener.onPageScrollStateChanged(state);
    }

    // ----- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            mIsUnableToDrag = false;
            mActivePointerId = -1;
            recycleVelocityTracker();
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) return true;
            if (mIsUnableToDrag) return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = ev.getX();
                mInitialY = mLastY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                mIsUnableToDrag = false;
                if (mScrollState == ViewPager.SCROLL_STATE_SETTLING
                        && Math.abs(mScroller.getFinalY() - mScroller.getCurrY()) > mTouchSlop) {
                    // catch a settling page under the finger
                    mScroller.abortAnimation();
                    removeCallbacks(mScrollStep);
                    startDrag();
                } else {
                    if (mScrollState == ViewPager.SCROLL_STATE_SETTLING)
                        completeScroll();
                    mIsBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) break;
                float x = ev.getX(index), y = ev.getY(index);
                float dy = y - mLastY;
                float xDiff = Math.abs(x - mInitialX), yDiff = Math.abs(y - mInitialY);
                if (dy != 0 && canScroll(this, false, (int) dy, (int) x, (int) y)) {
                    // a child (a zoomed page) scrolls this way itself
                    mLastY = y;
                    mIsUnableToDrag = true;
                    return false;
                }
                if (yDiff > mTouchSlop && yDiff * 0.5f > xDiff) {
                    mLastY = y;
                    startDrag();
                } else if (xDiff > mTouchSlop) {
                    mIsUnableToDrag = true;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0)
            return false;
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                removeCallbacks(mScrollStep);
                mInitialX = ev.getX();
                mInitialY = mLastY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) break;
                float y = ev.getY(index);
                if (!mIsBeingDragged) {
                    float yDiff = Math.abs(y - mLastY);
                    float xDiff = Math.abs(ev.getX(index) - mInitialX);
                    if (yDiff > mTouchSlop && yDiff > xDiff) {
                        mLastY = y;
                        startDrag();
                    }
                }
                if (mIsBeingDragged) {
                    float delta = mLastY - y;
                    mLastY = y;
                    int stride = stride();
                    float top = mItems.isEmpty() ? 0 : mItems.get(0).position * stride;
                    float bottom = mItems.isEmpty() ? 0 : mItems.get(mItems.size() - 1).position * stride;
                    int newY = (int) Math.max(top, Math.min(bottom, getScrollY() + delta));
                    scrollTo(0, newY);
                    pageScrolled(newY);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getYVelocity(mActivePointerId);
                    int index = ev.findPointerIndex(mActivePointerId);
                    float y = index >= 0 ? ev.getY(index) : mLastY;
                    int stride = Math.max(1, stride());
                    int sy = getScrollY();
                    int page = (int) Math.floor(sy / (float) stride);
                    float offset = (sy - page * stride) / (float) stride;
                    int next;
                    if (Math.abs(y - mInitialY) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity)
                        next = velocity > 0 ? page : page + 1;
                    else
                        next = offset >= 0.5f ? page + 1 : page;
                    if (!mItems.isEmpty())
                        next = Math.max(mItems.get(0).position, Math.min(next, mItems.get(mItems.size() - 1).position));
                    setCurrentItemInternal(next, true, true, velocity);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged)
                    setCurrentItemInternal(mCurItem, true, true, 0);
                endDrag();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = ev.getActionIndex();
                mLastY = ev.getY(index);
                mActivePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                int index = ev.findPointerIndex(mActivePointerId);
                if (index >= 0)
                    mLastY = ev.getY(index);
                break;
        }
        return true;
    }

    private void startDrag() {
        mIsBeingDragged = true;
        setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(true);
    }

    private void endDrag() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        mActivePointerId = -1;
        recycleVelocityTracker();
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = ev.getActionIndex();
        if (ev.getPointerId(pointerIndex) == mActivePointerId) {
            int newIndex = pointerIndex == 0 ? 1 : 0;
            mLastY = ev.getY(newIndex);
            mActivePointerId = ev.getPointerId(newIndex);
            if (mVelocityTracker != null)
                mVelocityTracker.clear();
        }
    }

    /** Whether a child under (x, y) can scroll itself for a finger move of dy. */
    private boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX(), scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop()))
                    return true;
            }
        }
        return checkV && v.canScrollVertically(-dy);
    }
}
