// Stand-in for the AdMob mediation adapter class (play-services-ads); only used as a key for extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
