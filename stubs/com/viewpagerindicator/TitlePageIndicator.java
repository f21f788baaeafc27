// Stand-in for ViewPagerIndicator's TitlePageIndicator (early TitleProvider API, not served by any
// registry): draws the titles of the current page and its neighbours above a ViewPager, follows the
// pager while it scrolls, and pages it when a neighbour's title is tapped.
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private int mScrollPage;
    private float mPageOffset;

    private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();
    private final float mPadding;
    private final float mLineHeight;
    private final float mSelectedLineHeight;
    private final int mTextColor;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        float scaled = context.getResources().getDisplayMetrics().scaledDensity;
        mPadding = 8 * density;
        mLineHeight = 1 * density;
        mSelectedLineHeight = 3 * density;
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        mTextColor = a.getColor(0, 0xFF333333);
        a.recycle();
        mPaintText.setTextSize(15 * scaled);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintLine.setColor(0xFF33B5E5);
        mPaintLine.setStyle(Paint.Style.FILL);
    }

    /** Follows this pager; its adapter gives the titles (a TitleProvider, else getPageTitle). */
    public void setViewPager(ViewPager view) {
        if (view.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        if (mViewPager != null)
            mViewPager.setOnPageChangeListener(null);
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = mScrollPage = view.getCurrentItem();
        mPageOffset = 0;
        invalidate();
    }

    /** Listener that gets the pager's callbacks through this indicator. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null)
            throw new IllegalStateException("ViewPager has not been bound.");
        mViewPager.setCurrentItem(item);
        mCurrentPage = mScrollPage = mViewPager.getCurrentItem();
        mPageOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return mViewPager != null ? mViewPager.getCurrentItem() : mCurrentPage;
    }

    /** Redraws after the adapter's pages or titles changed. */
    public void notifyDataSetChanged() {
        if (mViewPager != null) {
            mCurrentPage = mViewPager.getCurrentItem();
            if (mPageOffset == 0)
                mScrollPage = mCurrentPage;
        }
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mScrollPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null)
            mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mScrollPage = mCurrentPage;
            mPageOffset = 0;
            invalidate();
        }
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Paint.FontMetrics fm = mPaintText.getFontMetrics();
        float height = (fm.descent - fm.ascent) + 2 * mPadding + mSelectedLineHeight;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int h = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                : (int) Math.ceil(height + getPaddingTop() + getPaddingBottom());
        if (heightMode == MeasureSpec.AT_MOST)
            h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        int width = getWidth(), height = getHeight();
        if (count == 0 || width == 0)
            return;
        float left = getPaddingLeft(), right = width - getPaddingRight();
        float centre = (left + right) / 2f;
        float spacing = (right - left) / 2f;
        Paint.FontMetrics fm = mPaintText.getFontMetrics();
        float baseline = getPaddingTop() + mPadding - fm.ascent;
        // scroll position in pages: titles move left as the pager moves to the next page
        float position = mScrollPage + mPageOffset;
        int nearest = Math.round(position);

        // the centred title first, then its neighbours outwards (-1, +1, -2, +2); a title that
        // would cover one already drawn is left out
        float[] drawn = new float[10];
        int drawnCount = 0;
        for (int step = 0; step <= 4; step++) {
            int i = nearest + (step % 2 == 0 ? step / 2 : -(step + 1) / 2);
            if (i < 0 || i >= count)
                continue;
            String title = title(i);
            float textWidth = mPaintText.measureText(title);
            float x = centre + (i - position) * spacing;
            // keep the neighbours' titles inside the view, clipped to its edges
            float half = textWidth / 2f;
            if (i != nearest) {
                if (x - half < left + mPadding) x = left + mPadding + half;
                if (x + half > right - mPadding) x = right - mPadding - half;
            }
            boolean covers = false;
            for (int k = 0; k < drawnCount; k += 2)
                covers |= x - half - mPadding < drawn[k + 1] && x + half + mPadding > drawn[k];
            if (covers)
                continue;
            drawn[drawnCount++] = x - half;
            drawn[drawnCount++] = x + half;
            float distance = Math.min(1f, Math.abs(i - position));
            boolean selected = i == nearest;
            mPaintText.setColor(mTextColor);
            mPaintText.setAlpha((int) (255 * (1f - 0.6f * distance)));
            mPaintText.setFakeBoldText(selected);
            mPaintText.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(title, x, baseline, mPaintText);
            if (selected) {
                mBounds.set((int) (x - half), (int) (height - mSelectedLineHeight), (int) (x + half), height);
                canvas.drawRect(mBounds, mPaintLine);
            }
        }
        canvas.drawRect(left, height - mLineHeight, right, height, mPaintLine);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewPager == null || pageCount() == 0)
            return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // a tap on the left or right third moves to the previous or next page
            float third = getWidth() / 3f;
            int current = mViewPager.getCurrentItem();
            if (event.getX() < third && current > 0)
                mViewPager.setCurrentItem(current - 1);
            else if (event.getX() > 2 * third && current < pageCount() - 1)
                mViewPager.setCurrentItem(current + 1);
        }
        return true;
    }

    private int pageCount() {
        PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    private String title(int position) {
        PagerAdapter adapter = mViewPager.getAdapter();
        CharSequence title = adapter instanceof TitleProvider ? ((TitleProvider) adapter).getTitle(position)
                : adapter.getPageTitle(position);
        return title != null ? title.toString() : "";
    }
}
