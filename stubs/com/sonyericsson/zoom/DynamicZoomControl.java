// Stand-in for DynamicZoomControl of the app's modified copy of the Sony Ericsson zoom sample
// (com.sonyericsson.zoom, not served by any registry): changes a ZoomState by zoom, pan, fit
// modes and an animated fling, keeping the pan inside the image.
package com.sonyericsson.zoom;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Observable;
import java.util.Observer;

/**
 * Observes the AspectQuotient of its view: when it changes, a pending fit (postFitPage) is applied
 * and the pan is put back inside the image. Coordinates passed in are fractions of the view size.
 */
public class DynamicZoomControl implements Observer {

    static final float MAX_ZOOM = 16f;
    private static final float EPSILON = 1e-4f;
    private static final float FLING_FRICTION = 3f;      // velocity lost per second, relative
    private static final float FLING_MIN_VELOCITY = 0.05f; // view sizes per second
    private static final long FRAME_MS = 16;

    /** Fit applied to each new image: 0 none (image pixel = screen pixel), 1 width, 2 height, 3 page. */
    public int fitPage = 0;
    /** Fit still to be applied at the next update; -1 when none is pending. */
    public int postFitPage = -1;
    /** Whether the last drag moved the image across / down (reset when a new touch starts). */
    public boolean ChangedPanX;
    public boolean ChangedPanY;

    /** Set by ImageZoomView: a fitted page starts at its right edge instead of its left. */
    boolean rightToLeft;
    /** Set by ImageZoomView: the zoom at which one image pixel is one screen pixel. */
    float naturalZoom = 1f;
    private boolean mFitToBottom;

    private final ZoomState mState = new ZoomState();
    private AspectQuotient mAspectQuotient;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float mVelocityX, mVelocityY;
    private long mLastFlingTime;
    private final Runnable mFlingStep = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            float dt = Math.max(0f, (now - mLastFlingTime) / 1000f);
            mLastFlingTime = now;
            float zx = zoomX(), zy = zoomY();
            float px = mState.getPanX(), py = mState.getPanY();
            float nx = clampPanX(px + mVelocityX * dt / zx);
            float ny = clampPanY(py + mVelocityY * dt / zy);
            // stop along an axis that ran into the edge of the image
            if (Math.abs(nx - (px + mVelocityX * dt / zx)) > EPSILON) mVelocityX = 0;
            if (Math.abs(ny - (py + mVelocityY * dt / zy)) > EPSILON) mVelocityY = 0;
            mState.setPanX(nx);
            mState.setPanY(ny);
            float decay = Math.max(0f, 1f - FLING_FRICTION * dt);
            mVelocityX *= decay;
            mVelocityY *= decay;
            if (Math.abs(mVelocityX) > FLING_MIN_VELOCITY || Math.abs(mVelocityY) > FLING_MIN_VELOCITY)
                mHandler.postDelayed(this, FRAME_MS);
        }
    };

    public DynamicZoomControl() {
        setAspectQuotient(new AspectQuotient());
    }

    public ZoomState getZoomState() {
        return mState;
    }

    public AspectQuotient getAspectQuotient() {
        return mAspectQuotient;
    }

    /** Follows the given quotient (the view's) instead of the current one. */
    public void setAspectQuotient(AspectQuotient aspectQuotient) {
        if (mAspectQuotient != null)
            mAspectQuotient.deleteObserver(this);
        mAspectQuotient = aspectQuotient;
        mAspectQuotient.addObserver(this);
        update(mAspectQuotient, null);
    }

    /** Sets the fit mode and applies it now if the image shape is known, else with the next image. */
    public void setFitPage(int mode) {
        fitPage = mode;
        postFitPage = mode;
        update(mAspectQuotient, null);
    }

    /** Applies a pending fit, then keeps the pan inside the image. */
    @Override
    public void update(Observable observable, Object data) {
        if (postFitPage >= 0 && mAspectQuotient.isKnown()) {
            applyFit(postFitPage);
            postFitPage = -1;
        }
        limitPan();
    }

    /** Multiplies the zoom by f, keeping the image point under (x, y) (view fractions) in place. */
    public void zoom(float f, float x, float y) {
        stopFling();
        float oldZoom = mState.getZoom();
        float newZoom = clamp(oldZoom * f, minZoom(), MAX_ZOOM);
        if (newZoom == oldZoom) return;
        float aq = aspect();
        float ix = mState.getPanX() + (x - 0.5f) / oldZoom;
        float iy = mState.getPanY() + (y - 0.5f) / (oldZoom / aq);
        mState.setZoom(newZoom);
        mState.setPanX(ix - (x - 0.5f) / newZoom);
        mState.setPanY(iy - (y - 0.5f) / (newZoom / aq));
        limitPan();
    }

    /**
     * Zooms across only, keeping the image point under x in place: the image keeps its drawn
     * height (the quotient follows the zoom) until the view takes the new internal height. The
     * image never becomes narrower than the view.
     */
    public void zoomOnlyForX(float f, float x) {
        stopFling();
        float oldZoom = mState.getZoom();
        float newZoom = clamp(oldZoom * f, 1f, MAX_ZOOM);
        if (newZoom == oldZoom) return;
        float ix = mState.getPanX() + (x - 0.5f) / oldZoom;
        mState.setZoom(newZoom);
        mState.setPanX(ix - (x - 0.5f) / newZoom);
        mAspectQuotient.set(aspect() * newZoom / oldZoom);
    }

    /** Moves the view over the image by dx, dy view sizes, within the image; records the moves. */
    public void pan(float dx, float dy) {
        float px = mState.getPanX(), py = mState.getPanY();
        float nx = clampPanX(px + dx / zoomX());
        float ny = clampPanY(py + dy / zoomY());
        if (Math.abs(nx - px) > EPSILON) {
            ChangedPanX = true;
            mState.setPanX(nx);
        }
        if (Math.abs(ny - py) > EPSILON) {
            ChangedPanY = true;
            mState.setPanY(ny);
        }
    }

    /**
     * Starts a decelerating pan at vx, vy view sizes per second. With settle, the zoom and pan are
     * first brought back within their limits (used after the zoom buttons).
     */
    public void startFling(float vx, float vy, boolean settle) {
        stopFling();
        if (settle) {
            mState.setZoom(clamp(mState.getZoom(), minZoom(), MAX_ZOOM));
            limitPan();
        }
        if (Math.abs(vx) <= FLING_MIN_VELOCITY && Math.abs(vy) <= FLING_MIN_VELOCITY)
            return;
        mVelocityX = vx;
        mVelocityY = vy;
        mLastFlingTime = SystemClock.uptimeMillis();
        mHandler.postDelayed(mFlingStep, FRAME_MS);
    }

    /** Shows the bottom of the page (at once, or when the pending fit of a new image runs). */
    public void setPageToBottom() {
        if (postFitPage >= 0) {
            mFitToBottom = true;
        } else {
            float zy = zoomY();
            mState.setPanY(zy > 1f ? 1f - 0.5f / zy : 0.5f);
        }
    }

    void stopFling() {
        mHandler.removeCallbacks(mFlingStep);
        mVelocityX = mVelocityY = 0;
    }

    /** Whether the image can still move to show more in the given direction (<0 left/up). */
    boolean canPan(boolean horizontal, int direction) {
        float z = horizontal ? zoomX() : zoomY();
        if (z <= 1f + EPSILON) return false;
        float lo = 0.5f / z, hi = 1f - lo;
        float p = horizontal ? mState.getPanX() : mState.getPanY();
        return direction < 0 ? p > lo + EPSILON : p < hi - EPSILON;
    }

    private void applyFit(int mode) {
        float aq = aspect();
        float z;
        switch (mode) {
            case 1: z = 1f; break;                    // width
            case 2: z = aq; break;                    // height
            case 3: z = Math.min(1f, aq); break;      // whole page
            default: z = naturalZoom; break;          // none
        }
        mState.setZoom(clamp(z, 0.01f, MAX_ZOOM));
        float zx = zoomX(), zy = zoomY();
        mState.setPanX(zx > 1f ? (rightToLeft ? 1f - 0.5f / zx : 0.5f / zx) : 0.5f);
        mState.setPanY(zy > 1f ? (mFitToBottom ? 1f - 0.5f / zy : 0.5f / zy) : 0.5f);
        mFitToBottom = false;
    }

    private void limitPan() {
        mState.setPanX(clampPanX(mState.getPanX()));
        mState.setPanY(clampPanY(mState.getPanY()));
    }

    private float minZoom() {
        float min = Math.min(1f, aspect());
        return fitPage == 0 ? Math.min(min, naturalZoom) : min;
    }

    private float clampPanX(float p) {
        return clampPan(p, zoomX());
    }

    private float clampPanY(float p) {
        return clampPan(p, zoomY());
    }

    private static float clampPan(float p, float z) {
        if (z <= 1f) return 0.5f;
        float lo = 0.5f / z;
        return clamp(p, lo, 1f - lo);
    }

    private float aspect() {
        float aq = mAspectQuotient.get();
        return aq > 0 ? aq : 1f;
    }

    private float zoomX() {
        return mState.getZoomX();
    }

    private float zoomY() {
        return mState.getZoomY(aspect());
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }
}
