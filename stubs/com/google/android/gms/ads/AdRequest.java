/*
 * Stand-in for the ad service's request (stubs/): the app only builds one and hands it to
 * AdView and InterstitialAd, which never load an ad.
 */
package com.google.android.gms.ads;

public class AdRequest {
}
