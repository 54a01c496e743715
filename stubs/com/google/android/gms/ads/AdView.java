/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
 * calls. It loads no ad and talks to no server; it shows a plain solid banner as wide as its
 * parent and as tall as its AdSize.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        // A fixed colour stands in for the ad content the SDK would draw.
        setBackgroundColor(0xFFFFCC66);
    }

    /**
     * Allows setting the size more than once; the SDK throws IllegalStateException on a second
     * call.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        // No ad is fetched, so the unit id is not needed.
    }

    /**
     * Accepts a call with no size or unit id set, where the SDK throws IllegalStateException.
     */
    public void loadAd(AdRequest adRequest) {
        // No ad is fetched: the solid banner is all there is to show.
    }

    public void destroy() {
        // Nothing was loaded, so nothing is released.
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = adSize == null ? 0
                : Math.round(adSize.heightDp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
