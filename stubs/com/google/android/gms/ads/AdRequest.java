/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
 * calls. A request carries nothing, since the stand-in loads no ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        /**
         * Gives an empty request; the SDK's builder carries the targeting set on it.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
