// Stand-in for the Mobile Ads SDK LoadAdError (play-services-ads).
package com.google.android.gms.ads;

/**
 * Has no getCode or getMessage, unlike the SDK's LoadAdError.
 */
public final class LoadAdError {
}
