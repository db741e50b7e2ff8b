/*
 * Loads the ad network configuration as JSON, saving it to RbPreferences on first run so later
 * runs parse the stored copy instead of the bundled asset. Parsing sorts the networks, counts
 * them, and builds per-network lookup tables from placement name to placement value, separately
 * for interstitials and banners. RBAdsFactory reads placement values from these tables and uses
 * the sorted list for banner priority and interstitial ranking.
 */
package com.prilanor;

import android.content.Context;
import android.content.res.AssetManager;

import com.prilanor.model.PlacementsBanner;
import com.prilanor.model.PlacementsInterstitial;
import com.prilanor.model.RbNeworks;
import com.prilanor.utils.RbLogger;
import com.prilanor.utils.RbPreferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RbAdConfigManager {

    private static final String ADCONFIG_PATH = "rubickoAdConfig.json";
    private List<RbNeworks> rbNeworksList;
    /**
     * Network type to its config entry; a later entry with the same type overwrites an earlier
     * one.
     */
    private LinkedHashMap<String, RbNeworks> rbNeworksLinkedHashMap = new LinkedHashMap<>();
    private Context context;
    private boolean isConfigFileReady = false;
    /**
     * contains Interstitial
     */
    private LinkedHashMap<String, LinkedHashMap<String, String>> interstitalNetworkHasmap = new LinkedHashMap<>();

    /**
     * contains Banner
     */
    private LinkedHashMap<String, LinkedHashMap<String, String>> bannernetworkHasmap = new LinkedHashMap<>();

    /**
     * Size of the network list when parsing finished; stays 0 if parsing failed before it was set.
     */
    private int totalNetworkCounts = 0;

    private RbPreferences rbPreferences = null;

    public RbAdConfigManager(Context context) {
        this.context = context;
        rbPreferences = RbPreferences.getInstance(context);
        loadFromAssets();
    }

    /**
     * The asset is read only when no config is stored yet, so a stored config wins over the asset.
     * A failure in reading, saving or parsing is logged, and the network list is set to an empty
     * one if it was still null, so later iteration over getRbNeworksList does not meet null.
     */
    private void loadFromAssets() {
        try {
            if (rbPreferences.getAdConfig() == null) {
                String jsonData = assetFile(ADCONFIG_PATH, context);
                rbPreferences.saveAdConfig(jsonData);
            }
            parseConfig();
        } catch (Exception e) {
            RbLogger.logInfo("RbAdConfigManager", "loadFromAssets exception : " + e.getLocalizedMessage());
            if (rbNeworksList == null) {
                rbNeworksList = new ArrayList<>();
            }
        }
    }

    /**
     * The TypeToken subclass captures List<RbNeworks> so Gson builds typed elements despite
     * erasure. A network without interstitial or banner placements gets a null table rather than
     * an empty one, which the placement getters use to pick their fixed fallback; the tables are
     * LinkedHashMaps, so the first configured placement serves as the default.
     */
    private void parseConfig() {
        Type type = new TypeToken<List<RbNeworks>>() {
        }.getType();
        rbNeworksList = new Gson().fromJson(rbPreferences.getAdConfig(), type);
        Collections.sort(rbNeworksList);
        for (RbNeworks rbNeworks : rbNeworksList) {
            RbLogger.logInfo("devuser", "parseConfig sorted type  : " + rbNeworks.getType());
        }
        totalNetworkCounts = rbNeworksList.size();
        for (RbNeworks data : rbNeworksList) {
            rbNeworksLinkedHashMap.put(data.getType(), data);
            LinkedHashMap<String, String> interstitalHasmap = new LinkedHashMap<>();
            LinkedHashMap<String, String> banernetworkHasmap = new LinkedHashMap<>();
            //Interstitial
            if (data.getPlacementsInterstitials() != null && data.getPlacementsInterstitials().size() > 0) {
                for (PlacementsInterstitial placementsInterstitial : data.getPlacementsInterstitials()) {
                    interstitalHasmap.put(placementsInterstitial.getPlacementName(),
                            placementsInterstitial.getPlacementValue());
                }
                interstitalNetworkHasmap.put(data.getType(), interstitalHasmap);
            } else {
                interstitalNetworkHasmap.put(data.getType(), null);
            }
            //Banner
            if (data.getPlacementsBanner() != null && data.getPlacementsBanner().size() > 0) {
                for (PlacementsBanner placementsInterstitial : data.getPlacementsBanner()) {
                    banernetworkHasmap.put(placementsInterstitial.getPlacementName(),
                            placementsInterstitial.getPlacementValue());
                }
                bannernetworkHasmap.put(data.getType(), banernetworkHasmap);
            } else {
                bannernetworkHasmap.put(data.getType(), null);
            }

        }
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it with the platform
     * default charset.
     */
    private String assetFile(String filename, Context context) throws IOException {
        AssetManager manager = context.getAssets();
        InputStream is = manager.open(filename);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        return new String(buffer);
    }

    /**
     * Resolves a value in three steps: a network with no interstitial table gets the fixed literal
     * below; a known placement name gets its mapped value; an unknown name falls back to the first
     * placement configured for that network. Example: table {home: A, exit: B} and name menu gives
     * A.
     */
    public String getInterstitialPlacementValue(String networkType, String placementName) {
        String placementValue;
        LinkedHashMap<String, String> map = interstitalNetworkHasmap.get(networkType);
        if (map == null) {
            placementValue = "qqq";
        } else {
            placementValue = interstitalNetworkHasmap.get(networkType).get(placementName);
            if (placementValue == null) {
                Map.Entry<String, String> entry = interstitalNetworkHasmap.get(networkType).entrySet().iterator().next();
                placementValue = entry.getValue();
            }
        }
        return placementValue;
    }

    /**
     * Same resolution as getInterstitialPlacementValue, applied to the banner tables.
     */
    public String getBannerPlacementValue(String networkType, String placementName) {
        String placementValue;
        LinkedHashMap<String, String> map = bannernetworkHasmap.get(networkType);
        if (map == null) {
            placementValue = "qqq";
        } else {
            placementValue = bannernetworkHasmap.get(networkType).get(placementName);
            if (placementValue == null) {
                Map.Entry<String, String> entry = bannernetworkHasmap.get(networkType).entrySet().iterator().next();
                placementValue = entry.getValue();
            }
        }
        return placementValue;
    }

    /**
     * Exact-key lookup first; on a miss, a case-insensitive scan of the list, so a request for abc
     * still matches an entry typed ABC. Returns null when nothing matches.
     */
    public RbNeworks getRbNetwork(String netWorkType) {
        RbNeworks rbNeworks = rbNeworksLinkedHashMap.get(netWorkType);
        if (rbNeworks == null) {
            for (RbNeworks rbNeworks1 : rbNeworksList) {
                if (rbNeworks1.getType().equalsIgnoreCase(netWorkType)) {
                    return rbNeworks1;
                }
            }
        } else {
            return rbNeworks;
        }
        return null;
    }

    public int getTotalNetworkCounts() {
        return totalNetworkCounts;
    }

    /**
     * Counts networks, not placements: each parsed network has a key here, even when its table is
     * null.
     */
    public int getBannerPlacementCount() {
        return bannernetworkHasmap.size();
    }

    public List<RbNeworks> getRbNeworksList() {
        return rbNeworksList;
    }

    /**
     * Index of the first entry whose type matches case-insensitively in the sorted list, or -1 if
     * none does.
     */
    public int getPosition(RbAdsType rbAdsType) {
        int position = -1;
        for (int i = 0; i < rbNeworksList.size(); i++) {
            if (rbAdsType.getValue().equalsIgnoreCase(rbNeworksList.get(i).getType())) {
                position = i;
                break;
            }
        }
        return position;
    }

    public LinkedHashMap<String, RbNeworks> getRbNeworksLinkedHashMap() {
        return rbNeworksLinkedHashMap;
    }

    public LinkedHashMap<String, LinkedHashMap<String, String>> getBannernetworkHasmap() {
        return bannernetworkHasmap;
    }
}
