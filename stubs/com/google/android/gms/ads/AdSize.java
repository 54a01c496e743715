/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
 * calls. A size is just the banner's height in dp; the banner always fills its parent's width.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** A phone's smart banner: full width, 50dp high. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    /**
     * This stub fixes the height at 50dp; the SDK's smart banner picks 32, 50 or 90 dp by screen
     * height.
     */
    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
