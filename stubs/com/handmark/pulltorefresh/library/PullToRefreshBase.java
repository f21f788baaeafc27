// Stand-in for Android-PullToRefresh's PullToRefreshBase (old 1.x API, not served by any
// registry): a vertical LinearLayout with a header hidden above its refreshable view; pulling the
// view down past the header's height and letting go shows "Loading..." and calls onRefresh, until
// onRefreshComplete hides the header again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float FRICTION = 2f;
    private static final int STATE_RESET = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    protected final T mRefreshableView;
    private final LinearLayout mHeader;
    private final TextView mHeaderText;
    private final ProgressBar mHeaderProgress;
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private OnRefreshListener mOnRefreshListener;
    private int mState = STATE_RESET;
    private boolean mIsBeingDragged;
    private float mInitialX, mInitialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        mHeaderHeight = (int) (56 * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(HORIZONTAL);
        mHeader.setGravity(Gravity.CENTER);
        // The header holds only a small spinner and text here; the library's header also shows an
        // arrow that turns once the pull passes the refresh point.
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setIndeterminate(true);
        mHeaderProgress.setVisibility(GONE);
        mHeaderText = new TextView(context);
        mHeaderText.setPadding((int) (8 * density), 0, 0, 0);
        mHeader.addView(mHeaderProgress);
        mHeader.addView(mHeaderText);
        // Only a header is added, so only a pull down from the top refreshes; the library can also
        // refresh on a pull up from the bottom, with a footer.
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));

        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // the header lies above the top edge until the view is pulled down
        setPadding(getPaddingLeft(), -mHeaderHeight, getPaddingRight(), getPaddingBottom());
        setState(STATE_RESET);
    }

    /** Creates the view that is pulled (added below the header). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view shows its very top, so a pull down starts a refresh. */
    protected abstract boolean isReadyForPull();

    public final T getAdapterView() {
        return mRefreshableView;
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /** Ends a refresh: hides the header. */
    public void onRefreshComplete() {
        setState(STATE_RESET);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mState == STATE_REFRESHING)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mInitialY;
                float dx = Math.abs(ev.getX() - mInitialX);
                if (!mIsBeingDragged && dy > mTouchSlop && dy > dx && isReadyForPull()) {
                    mIsBeingDragged = true;
                    mInitialY += mTouchSlop;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mState == STATE_REFRESHING)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    float dy = ev.getY() - mInitialY;
                    if (dy > mTouchSlop && isReadyForPull()) {
                        mIsBeingDragged = true;
                        mInitialY += mTouchSlop;
                    }
                }
                if (mIsBeingDragged) {
                    int pull = (int) (Math.max(0f, ev.getY() - mInitialY) / FRICTION);
                    scrollTo(0, -pull);
                    setState(pull >= mHeaderHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULLING);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    if (mState == STATE_RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        setState(STATE_REFRESHING);
                        if (mOnRefreshListener != null)
                            mOnRefreshListener.onRefresh();
                    } else {
                        setState(STATE_RESET);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void setState(int state) {
        mState = state;
        switch (state) {
            case STATE_RESET:
                // The header jumps back at once with scrollTo, where the library scrolls it back
                // smoothly.
                scrollTo(0, 0);
                mHeaderProgress.setVisibility(GONE);
                // Header labels are fixed English text in this stub; the library takes them from
                // string resources and lets setters such as setPullLabel change them.
                mHeaderText.setText("Pull to refresh...");
                break;
            case STATE_PULLING:
                mHeaderText.setText("Pull to refresh...");
                break;
            case STATE_RELEASE_TO_REFRESH:
                mHeaderText.setText("Release to refresh...");
                break;
            case STATE_REFRESHING:
                scrollTo(0, -mHeaderHeight);
                mHeaderProgress.setVisibility(VISIBLE);
                mHeaderText.setText("Loading...");
                break;
        }
    }
}
