// Stand-in for Unity Ads' UnityAds, which the registries here do not serve: only the finish
// state that its stand-in placements report.
package com.unity3d.ads;

public class UnityAds {
    public enum FinishState {
        COMPLETED
    }
}
