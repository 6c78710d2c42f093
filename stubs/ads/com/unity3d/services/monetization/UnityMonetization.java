// Stand-in for Unity Ads' UnityMonetization, which the registries here do not serve: initialize
// makes the placement "video" ready at once. It reaches no network.
package com.unity3d.services.monetization;

import android.app.Activity;
import android.util.Log;

import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class UnityMonetization {
    private static boolean initialized;

    public static void initialize(Activity activity, String gameId, Object listener, boolean testMode) {
        initialized = true;
        Log.i("UnityAds", "initialized " + gameId);
    }

    public static boolean isReady(String placementId) {
        return initialized && "video".equals(placementId);
    }

    public static PlacementContent getPlacementContent(String placementId) {
        return new ShowAdPlacementContent(placementId);
    }
}
