// Stand-in for ImageZoomView of the app's modified copy of the Sony Ericsson zoom sample
// (com.sonyericsson.zoom, not served by any registry): a View that draws a page bitmap scaled and
// panned by its ZoomState, passes touches to its LongPressZoomListener and to an extra listener,
// and can report the height the page needs at its zoom (rows of the continuous reader).
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View implements Observer {

    /** Whether a long press followed by a vertical drag zooms (setting prefAllowOneFingerZoom). */
    public static boolean PrefAllowOneFingerZoom = false;

    /** Gives the top of the row that holds the view, within its list. */
    public interface OnGetBigPageOffset {
        int getBigPageOffset();
    }

    public DynamicZoomControl zoomControl;
    public LongPressZoomListener mZoomListener;
    /** A fitted page wider than the view starts at its right edge. */
    public boolean isRightToLeft;

    private final AspectQuotient mAspectQuotient = new AspectQuotient();
    private ZoomState mState;
    private Bitmap mBitmap;
    private Drawable mDrawable;
    private boolean mHoldDraw;
    private View.OnTouchListener mTouchListenerEx;
    private boolean mAllowBigPage;
    private OnGetBigPageOffset mBigPageOffset;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Matrix mMatrix = new Matrix();

    public ImageZoomView(Context context) {
        this(context, null);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        zoomControl = new DynamicZoomControl();
        setZoomState(zoomControl.getZoomState());
        zoomControl.setAspectQuotient(mAspectQuotient);
    }

    /** Shows the bitmap (null empties the view) and fits it by the control's fitPage. */
    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        mDrawable = bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null;
        imageChanged();
    }

    /** Shows a drawable; a bitmap drawable (or a layer stack ending in one) is zoomed like setImage. */
    public void setImageDrawable(Drawable drawable) {
        mDrawable = drawable;
        mBitmap = bitmapOf(drawable);
        imageChanged();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public AspectQuotient getAspectQuotient() {
        return mAspectQuotient;
    }

    /** Draws by this state from now on. */
    public void setZoomState(ZoomState state) {
        if (mState != null)
            mState.deleteObserver(this);
        mState = state;
        mState.addObserver(this);
        redraw();
    }

    /**
     * Stops drawing and lets go of the current bitmap, so it can be freed; drawing resumes with
     * the next image.
     */
    public void setHoldDraw() {
        mHoldDraw = true;
        mBitmap = null;
        mDrawable = null;
        redraw();
    }

    /** A listener that gets every touch after the zoom listener (taps and flings of the reader). */
    public void setOnTouchListenerEx(View.OnTouchListener listener) {
        mTouchListenerEx = listener;
    }

    /**
     * For a view taller than the screen (a zoomed row of a list): only the part of the page that
     * is inside the list, found from the row's offset, is drawn.
     */
    public void setAllowBigPageCompatibility(boolean allow, OnGetBigPageOffset offset) {
        mAllowBigPage = allow;
        mBigPageOffset = offset;
    }

    /** Height the view needs to show the whole page at its current zoom across. */
    public int getInternalHeight() {
        if (mBitmap == null || getWidth() <= 0)
            return getHeight();
        return getInternalHeight(mState.getZoom(), getWidth(), mBitmap.getWidth(), mBitmap.getHeight());
    }

    /** Height of a width x height image drawn zoom times as wide as a view of viewWidth. */
    public static int getInternalHeight(float zoom, int viewWidth, int width, int height) {
        if (width <= 0)
            return 0;
        return Math.round(zoom * viewWidth * height / (float) width);
    }

    /** Drawn image height / view height. */
    public float getZoomY() {
        return mState.getZoomY(mAspectQuotient.get());
    }

    @Override
    public void update(Observable observable, Object data) {
        redraw();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateAspectQuotient();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mHoldDraw)
            return;
        int w = getWidth(), h = getHeight();
        if (mBitmap != null && !mBitmap.isRecycled()) {
            int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
            if (bw <= 0 || bh <= 0 || w <= 0 || h <= 0)
                return;
            float scale = mState.getZoom() * w / bw;
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(w / 2f - mState.getPanX() * bw * scale, h / 2f - mState.getPanY() * bh * scale);
            int save = canvas.save();
            if (!clipToVisiblePart(canvas, w, h)) {
                canvas.restoreToCount(save);
                return;
            }
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            canvas.restoreToCount(save);
        } else if (mDrawable != null && !(mDrawable instanceof BitmapDrawable)) {
            mDrawable.setBounds(0, 0, w, h);
            mDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (mZoomListener != null)
            handled = mZoomListener.onTouch(this, event);
        if (mTouchListenerEx != null)
            handled |= mTouchListenerEx.onTouch(this, event);
        return handled || super.onTouchEvent(event);
    }

    /** Lets a horizontal pager page only when the zoomed image is at its edge. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return mBitmap != null && zoomControl != null && zoomControl.canPan(true, direction);
    }

    /** Lets a vertical pager page only when the zoomed image is at its edge. */
    @Override
    public boolean canScrollVertically(int direction) {
        return mBitmap != null && zoomControl != null && zoomControl.canPan(false, direction);
    }

    private void imageChanged() {
        mHoldDraw = false;
        if (mBitmap != null && zoomControl != null) {
            zoomControl.rightToLeft = isRightToLeft;
            zoomControl.postFitPage = zoomControl.fitPage;
        }
        updateAspectQuotient();
        redraw();
    }

    private void updateAspectQuotient() {
        int w = getWidth(), h = getHeight();
        if (mBitmap == null || w <= 0 || h <= 0)
            return;
        if (zoomControl != null) {
            zoomControl.naturalZoom = mBitmap.getWidth() / (float) w;
            zoomControl.rightToLeft = isRightToLeft;
        }
        mAspectQuotient.update(w, h, mBitmap.getWidth(), mBitmap.getHeight());
    }

    /** Returns false when no part of the view is visible inside its list. */
    private boolean clipToVisiblePart(Canvas canvas, int w, int h) {
        if (!mAllowBigPage || mBigPageOffset == null)
            return true;
        int offset = mBigPageOffset.getBigPageOffset() + getTop();
        View row = getParent() instanceof View ? (View) getParent() : null;
        View list = row != null && row.getParent() instanceof View ? (View) row.getParent() : null;
        int listHeight = list != null ? list.getHeight() : getResources().getDisplayMetrics().heightPixels;
        int top = Math.max(0, -offset);
        int bottom = Math.min(h, listHeight - offset);
        if (bottom <= top)
            return false;
        canvas.clipRect(0, top, w, bottom);
        return true;
    }

    private static Bitmap bitmapOf(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            if (layers.getNumberOfLayers() > 0)
                return bitmapOf(layers.getDrawable(layers.getNumberOfLayers() - 1));
        }
        return null;
    }

    private void redraw() {
        if (Looper.myLooper() == Looper.getMainLooper())
            invalidate();
        else
            postInvalidate();
    }
}
