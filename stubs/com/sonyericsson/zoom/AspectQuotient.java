// Stand-in for the aspect quotient of the app's modified copy of the Sony Ericsson zoom sample
// (com.sonyericsson.zoom, not served by any registry): an Observable holding
// (image width / image height) / (view width / view height).
package com.sonyericsson.zoom;

import java.util.Observable;

public class AspectQuotient extends Observable {

    private float mValue = 1f;
    private boolean mKnown;

    public float get() {
        return mValue;
    }

    /** Sets the quotient and always notifies, so a new image with the same shape refits too. */
    public void set(float value) {
        mValue = value;
        mKnown = true;
        setChanged();
        notifyObservers();
    }

    /** Computes the quotient of an image in a view; nothing happens while a size is unknown. */
    void update(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
        if (viewWidth > 0 && viewHeight > 0 && imageWidth > 0 && imageHeight > 0)
            set((imageWidth / imageHeight) / (viewWidth / viewHeight));
    }

    boolean isKnown() {
        return mKnown;
    }
}
