package com.lorvinia.mobiruck.a;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lorvinia.mobiruck.b.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether an install can be attributed: the check fails where one of the
 * named packages (an emulator's, e.g. com.bluestacks) is installed.
 */
public class AttributionTracker {

    public interface AttributionCallback {
        void onResult(boolean attributionSuccess);
    }

    private final Context context;
    private final List<String> packageNames = new ArrayList<>();
    private boolean enabled;

    private AttributionTracker(Context context) {
        this.context = context;
    }

    public static AttributionTracker create(Context context) {
        return new AttributionTracker(context);
    }

    // the check reads no phone data, so the permission changes nothing
    public AttributionTracker setPhonePermission(boolean phonePermission) {
        return this;
    }

    public AttributionTracker addPackageName(String packageName) {
        packageNames.add(packageName);
        return this;
    }

    public AttributionTracker setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public void check(AttributionCallback callback) {
        boolean success = true;
        if (enabled) {
            for (String packageName : packageNames) {
                try {
                    context.getPackageManager().getPackageInfo(packageName, 0);
                    Logger.debug("AttributionTracker : package installed " + packageName);
                    success = false;
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed
                }
            }
        }
        callback.onResult(success);
    }
}
