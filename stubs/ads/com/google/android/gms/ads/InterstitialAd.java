// Stand-in for Google AdMob's InterstitialAd, which the registries here do not serve: a load
// makes it loaded at once, and show() uses the loaded ad up, logs it and closes it as a person
// would. It reaches no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.i("AdMob", "interstitial shown " + adUnitId);
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
