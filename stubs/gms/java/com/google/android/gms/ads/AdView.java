package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Plain stand-in for Google Play services' AdView (the real one needs the Play services app):
 * a view, usable from a layout, that shows no ad.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads no ad, unlike the Play services AdView.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
