// Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt): it lets the
// app's code run. Loading always succeeds; callbacks are posted to the main looper.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
