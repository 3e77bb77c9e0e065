// Stand-in for the Audience Network interstitial (com.facebook.ads.InterstitialAd), written for this
// build. The app only declares a field of this type and never calls it, so it has no members.
package com.facebook.ads;

public class InterstitialAd {
}
