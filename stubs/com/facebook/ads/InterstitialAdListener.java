// Stand-in for the Audience Network interstitial listener (com.facebook.ads.InterstitialAdListener),
// written for this build. The app only declares a field of this type and never calls it, so it has
// no members.
package com.facebook.ads;

public interface InterstitialAdListener {
}
