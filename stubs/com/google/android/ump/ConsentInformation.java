// Stand-in for the User Messaging Platform's ConsentInformation (not served here). It behaves like a fresh
// install where consent is required: until the form stores a choice, status is 2 (required) and type 0
// (unknown); after it, status is 3 (obtained) and type 2 (personalized) or 1 (non-personalized).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    static final String PREFS = "consent_stand_in";
    static final String KEY_TYPE = "consent_type";

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    /** 2 (required) until a choice is stored, then 3 (obtained). */
    public int getConsentStatus() {
        return getConsentType() == 0 ? 2 : 3;
    }

    /** Answers on the main thread. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
    }

    /** 0 unknown, 1 non-personalized, 2 personalized. */
    public int getConsentType() {
        return prefs.getInt(KEY_TYPE, 0);
    }
}
