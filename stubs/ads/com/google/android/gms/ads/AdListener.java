// Stand-in for Google AdMob's AdListener, which the registries here do not serve.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
