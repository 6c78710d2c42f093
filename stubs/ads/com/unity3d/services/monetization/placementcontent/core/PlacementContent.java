// Stand-in for Unity Ads' PlacementContent, which the registries here do not serve.
package com.unity3d.services.monetization.placementcontent.core;

public abstract class PlacementContent {
    public abstract String getType();
}
