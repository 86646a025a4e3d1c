// Stand-in for play-core 1.x's ReviewManagerFactory (not served here): a = manager for a context.
package com.google.android.play.core.review;

import android.content.Context;

public final class b_2 {
    private b_2() {
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }
}
