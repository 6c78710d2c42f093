// Stand-in for Google AdMob's MobileAds, which the registries here do not serve: it logs the
// start of the ad service and reaches no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
        Log.i("AdMob", "initialized " + applicationId);
    }
}
