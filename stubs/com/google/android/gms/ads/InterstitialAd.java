// Stand-in for the ad SDK's InterstitialAd, which Maven Central does not serve. The adapter only
// declares a field of this type, so the class is empty.
package com.google.android.gms.ads;

/**
 * Only a no-argument constructor, unlike the SDK's class, which takes a Context.
 */
public class InterstitialAd {
}
