/*
 * Handles the install referrer broadcast. It stores the raw referrer string, parses it as an
 * ampersand-separated query, and stores the value of each recognized key as well. It then clears
 * the intent's explicit target, asks the package manager for the receivers matching the intent,
 * and calls this app's other receivers directly through reflection. Forwarding runs in a finally
 * block, so a decoding failure does not stop it.
 */
package com.lorvinia.mobiruck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.lorvinia.mobiruck.b.Logger;
import com.lorvinia.mobiruck.b.PreferenceStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MobiruckReferrerReceiver extends BroadcastReceiver {
    public static final String tag = "ReferrerReceiver";

    public static final String UTM_CAMPAIGN = "utm_campaign";
    public static final String UTM_SOURCE = "utm_source";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_TERM = "utm_term";
    public static final String UTM_CONTENT = "utm_content";
    public static final String UTM_TID = "utm_tid";
    public static final String UTM_NETWORK = "utm_network";
    public static final String UTM_REFER = "utm_refer";
    public static final String S1 = "s1";
    public static final String S2 = "s2";
    public static final String S3 = "s3";
    public static final String CC = "cc";
    /**
     * Only keys listed here are copied into storage; any other parameter in the referrer is parsed
     * but dropped.
     */
    public static final String[] sources = {UTM_CAMPAIGN, UTM_SOURCE, UTM_MEDIUM, UTM_TERM, UTM_CONTENT,
            UTM_TID, UTM_NETWORK, UTM_REFER, S1, S2, S3, CC};
    /**
     * Set again from the incoming context on every onReceive call, so it holds nothing before the
     * first broadcast arrives.
     */
    private PreferenceStore referrerStorage;

    // called when install referrer is received; afterwards the broadcast is passed on
    // to the other receivers of this app
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("On Receive");
        referrerStorage = PreferenceStore.getInstance(context);
        Bundle extras = intent.getExtras();
        // A missing extras bundle or a missing referrer extra gives null. Storing is then skipped,
        // but the broadcast is still forwarded.
        String referrerString = extras != null ? extras.getString("referrer") : null;
        Logger.debug("On Receive referrerString " + referrerString);
        try {
            if (referrerString != null && !referrerString.isEmpty()) {
                referrerStorage.setRefValue(referrerString);

                Map<String, String> referrers = getHashMapFromQuery(referrerString);
                if (referrers != null) {
                    for (String utm_source : sources) {
                        String utmSourceValue = referrers.get(utm_source);
                        if (utmSourceValue != null)
                            referrerStorage.putReferrerValue(utm_source, utmSourceValue);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            Logger.debug("Referrer Error" + e.getMessage());
        } finally {
            Logger.debug("  component name of referrer :" + String.valueOf(intent.getComponent()));
            Logger.debug("  package name of referrer  :" + intent.getPackage());
            // Without an explicit component or package, queryBroadcastReceivers matches on the
            // intent's filter fields and returns all receivers declared for it, not just this one.
            intent.setComponent(null);
            intent.setPackage(null);
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryBroadcastReceivers(intent, 0);
            Logger.debug("  resolveInfoList :" + resolveInfoList.size());
            for (int i = 0; i < resolveInfoList.size(); i++) {
                ResolveInfo resolveInfo = resolveInfoList.get(i);
                // Only receivers in this app's package are called. This class is excluded by name
                // so it does not call itself again.
                if ((resolveInfo.activityInfo.packageName
                        .equalsIgnoreCase(context.getPackageName()))
                        && !(resolveInfo.activityInfo.name.equalsIgnoreCase(getClass().getCanonicalName()))) {
                    Logger.debug("  Component nameof  :"
                            + resolveInfo.activityInfo.name
                            + "; packagename="
                            + resolveInfo.activityInfo.packageName);

                    try {
                        // A new instance is built through its no-argument constructor and called
                        // synchronously, on this thread, with the same context and the untargeted
                        // intent.
                        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(
                                resolveInfo.activityInfo.name).newInstance();
                        receiver.onReceive(context, intent);
                        Logger.debug("  broadcast success :");
                    } catch (ClassNotFoundException e) {
                        Logger.debug("  broadcast exception :" + e.getLocalizedMessage());
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        Logger.debug("  broadcast exception :" + e.getLocalizedMessage());
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        Logger.debug("  broadcast exception :" + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public static Map<String, String> getHashMapFromQuery(String query) throws
            UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        // Splitting happens on raw ampersands before decoding, so an encoded %26 stays inside its
        // value.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // A pair without an equals sign is skipped. Only the first equals sign splits, so
            // "a=b=c" maps a to "b=c".
            if (idx < 0) {
                continue;
            }
            try {
                // A malformed percent escape makes URLDecoder throw IllegalArgumentException,
                // which drops only that pair. For a duplicate key, the last value wins, but the
                // key keeps its first position.
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } catch (IllegalArgumentException e) {
                Logger.debug("Referrer Error" + e.getMessage());
            }
        }
        // The map is never null; input containing no equals sign yields an empty map.
        return query_pairs;
    }
}
