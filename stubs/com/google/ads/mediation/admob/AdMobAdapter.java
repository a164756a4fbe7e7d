// Stand-in for the AdMob mediation adapter (not the real SDK): the key for its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
