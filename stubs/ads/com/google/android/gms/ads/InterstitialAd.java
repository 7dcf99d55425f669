// Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt): it lets the
// app's code run. Loading always succeeds; callbacks are posted to the main looper. Showing an
// ad prints a line on standard output that names it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        post(() -> adListener.onAdLoaded());
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        System.out.println("[ads stand-in] InterstitialAd: showing an interstitial ad");
        post(() -> adListener.onAdOpened());
        post(() -> adListener.onAdClosed());
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
