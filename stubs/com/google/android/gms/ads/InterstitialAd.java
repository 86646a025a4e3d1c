// Stand-in for AdMob's InterstitialAd (the ads SDK is not rebuilt here): loaded at once, shown as a plain
// dialog.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public final class InterstitialAd {
    private final Context context;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        new AlertDialog.Builder(context)
                .setTitle("Interstitial ad")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
