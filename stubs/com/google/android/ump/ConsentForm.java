// Stand-in for the User Messaging Platform's ConsentForm (not served here): a plain dialog with two choices
// that store the consent type and then call the dismissed listener.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class ConsentForm {
    /** The error is null when the form closed normally. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final Context context;

    ConsentForm(Context context) {
        this.context = context;
    }

    public void show(Activity activity, OnConsentFormDismissedListener dismissed) {
        new AlertDialog.Builder(activity)
                .setTitle("Ad consent")
                .setMessage("How may ads be shown?")
                .setCancelable(false)
                .setPositiveButton("Personalized", (dialog, which) -> choose(2, dismissed))
                .setNegativeButton("Non-personalized", (dialog, which) -> choose(1, dismissed))
                .show();
    }

    private void choose(int type, OnConsentFormDismissedListener dismissed) {
        context.getSharedPreferences(ConsentInformation.PREFS, Context.MODE_PRIVATE).edit().putInt(ConsentInformation.KEY_TYPE, type).apply();
        dismissed.onConsentFormDismissed(null);
    }
}
