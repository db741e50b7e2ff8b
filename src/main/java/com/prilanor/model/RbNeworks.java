/*
 * Gson-mapped settings for one ad network entry: app id, test key, type, banner and interstitial
 * placement lists, and an order value. compareTo ranks entries by ascending order, so sorting a
 * list of them puts lower order values first.
 */
package com.prilanor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RbNeworks implements Comparable<RbNeworks> {

    @SerializedName("app_id")
    private String mAppId;
    /**
     * Null, not empty, when the JSON has no such key.
     */
    @SerializedName("placements_banner")
    private List<PlacementsBanner> mPlacementsBanner;
    @SerializedName("placements_interstitials")
    private List<PlacementsInterstitial> mPlacementsInterstitials;
    @SerializedName("test_key")
    private String mTestKey;
    @SerializedName("type")
    private String mType;

    /**
     * Defaults to 0 when the key is absent, so such entries tie with explicit 0 and sort before
     * positive orders.
     */
    @SerializedName("order")
    private int order;

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public List<PlacementsBanner> getPlacementsBanner() {
        return mPlacementsBanner;
    }

    public void setPlacementsBanner(List<PlacementsBanner> placementsBanner) {
        mPlacementsBanner = placementsBanner;
    }

    public List<PlacementsInterstitial> getPlacementsInterstitials() {
        return mPlacementsInterstitials;
    }

    public void setPlacementsInterstitials(List<PlacementsInterstitial> placementsInterstitials) {
        mPlacementsInterstitials = placementsInterstitials;
    }

    public String getTestKey() {
        return mTestKey;
    }

    public void setTestKey(String testKey) {
        mTestKey = testKey;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int compareTo(RbNeworks o) {
        // Integer.compare cannot overflow the way subtraction could; for example, order 2 against
        // 5 gives a negative result, placing this entry first.
        return Integer.compare(this.order, o.getOrder());
    }
}
