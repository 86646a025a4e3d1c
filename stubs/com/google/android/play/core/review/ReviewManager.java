// Stand-in for play-core 1.x's ReviewManager (not served here). The review flow's request succeeds only
// when the Play Store app is installed, as the real one needs it; its launch shows a plain dialog in place
// of Play's.
package com.google.android.play.core.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.tasks.Task;

public final class ReviewManager {
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return new Task<>(new ReviewInfo(), true);
        } catch (PackageManager.NameNotFoundException noStore) {
            return new Task<>(null, false);
        }
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return new Task<>(null, true);
    }
}
