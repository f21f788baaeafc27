// Stand-in for the zoom state of the app's modified copy of the Sony Ericsson zoom sample
// (com.sonyericsson.zoom, not served by any registry): an Observable holding the zoom and the pan
// of one ImageZoomView.
package com.sonyericsson.zoom;

import java.util.Observable;

/**
 * zoom is the width of the drawn image relative to the view width (1 = image as wide as the view).
 * panX/panY are the point of the image, as fractions of its width and height, that lies at the
 * view centre (0.5, 0.5 = image centre). Every change notifies the observers (the view redraws).
 */
public class ZoomState extends Observable {

    private float mZoom = 1f;
    private float mPanX = 0.5f;
    private float mPanY = 0.5f;

    public float getZoom() {
        return mZoom;
    }

    public float getPanX() {
        return mPanX;
    }

    public float getPanY() {
        return mPanY;
    }

    public void setZoom(float zoom) {
        if (zoom != mZoom) {
            mZoom = zoom;
            changed();
        }
    }

    public void setPanX(float panX) {
        if (panX != mPanX) {
            mPanX = panX;
            changed();
        }
    }

    public void setPanY(float panY) {
        if (panY != mPanY) {
            mPanY = panY;
            changed();
        }
    }

    /** Zoom across: drawn image width / view width. */
    float getZoomX() {
        return mZoom;
    }

    /** Zoom down: drawn image height / view height, for the given aspect quotient. */
    float getZoomY(float aspectQuotient) {
        return aspectQuotient > 0 ? mZoom / aspectQuotient : mZoom;
    }

    private void changed() {
        setChanged();
        notifyObservers();
    }
}
