// Stand-in for the RateMe library's (com.androidsx:rate-me) dialog: asks to rate the app and opens its store page.
package com.androidsx.rateme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class RateMeDialog extends DialogFragment {

    private static final String EXTRA_PACKAGE_NAME = "package-name";
    private static final String EXTRA_APP_NAME = "app-name";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String packageName = getArguments().getString(EXTRA_PACKAGE_NAME);
        // Shows only a title, a message and two buttons. The RateMe library's dialog instead asks
        // for a star rating and sends only high ratings on to the store page.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Rate " + getArguments().getString(EXTRA_APP_NAME))
                .setMessage("If you enjoy playing, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName)));
                    }
                })
                .setNegativeButton("No, thanks", null)
                .create();
    }

    public static class Builder {
        private final String packageName;
        private final String appName;

        public Builder(String packageName, String appName) {
            this.packageName = packageName;
            this.appName = appName;
        }

        public RateMeDialog build() {
            Bundle arguments = new Bundle();
            arguments.putString(EXTRA_PACKAGE_NAME, packageName);
            arguments.putString(EXTRA_APP_NAME, appName);
            RateMeDialog dialog = new RateMeDialog();
            dialog.setArguments(arguments);
            return dialog;
        }
    }
}
