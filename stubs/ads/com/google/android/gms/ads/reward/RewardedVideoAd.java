// Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt): it lets the
// app's code run. Loading always succeeds; callbacks are posted to the main looper. Showing an
// ad prints a line on standard output that names it.
// One instance per process, from MobileAds.getRewardedVideoAdInstance.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        post(() -> listener.onRewardedVideoAdLoaded());
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        System.out.println("[ads stand-in] RewardedVideoAd: showing a rewarded video ad");
        post(() -> listener.onRewardedVideoAdOpened());
        post(() -> listener.onRewardedVideoStarted());
        post(() -> listener.onRewarded(new RewardItem() {
        }));
        post(() -> listener.onRewardedVideoAdClosed());
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
