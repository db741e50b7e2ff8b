/*
 * Gson maps the JSON keys placement_name and placement_value onto a banner placement's name and
 * value; a field stays null when its key is missing from the JSON.
 */
package com.prilanor.model;

import com.google.gson.annotations.SerializedName;

public class PlacementsBanner {

    @SerializedName("placement_name")
    private String mPlacementName;
    @SerializedName("placement_value")
    private String mPlacementValue;

    public String getPlacementName() {
        return mPlacementName;
    }

    public void setPlacementName(String placementName) {
        mPlacementName = placementName;
    }

    public String getPlacementValue() {
        return mPlacementValue;
    }

    public void setPlacementValue(String placementValue) {
        mPlacementValue = placementValue;
    }

}
