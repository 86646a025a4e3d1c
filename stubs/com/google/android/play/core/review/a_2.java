// Stand-in for play-core 1.x's ReviewManager (not served here). b = request flow: it succeeds only when the
// Play Store app is installed, as the real one needs it. a = launch flow: a plain dialog in place of Play's.
package com.google.android.play.core.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import b.a.b.c.a.e.e;

public final class a_2 {
    private final Context context;

    a_2(Context context) {
        this.context = context;
    }

    public e<ReviewInfo> b() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return new e<>(new ReviewInfo(), true);
        } catch (PackageManager.NameNotFoundException noStore) {
            return new e<>(null, false);
        }
    }

    public e<Void> a(Activity activity, ReviewInfo reviewInfo) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return new e<>(null, true);
    }
}
