// Stand-in for the Mobile Ads SDK AdListener (play-services-ads).
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only callback here; the SDK class also has onAdLoaded and others.
     */
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
