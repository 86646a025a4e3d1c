// Stand-in for the User Messaging Platform's ConsentInformation (not served here). It behaves like a fresh
// install where consent is required: until the form stores a choice, status is 2 (required) and type 0
// (unknown); after it, status is 3 (obtained) and type 2 (personalized) or 1 (non-personalized).
package b.a.b.d;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class c_2 {
    static final String PREFS = "consent_stand_in";
    static final String KEY_TYPE = "consent_type";

    /** OnConsentInfoUpdateSuccessListener. */
    public interface b_2 {
        void a();
    }

    /** OnConsentInfoUpdateFailureListener. */
    public interface a_2 {
        void a(e formError);
    }

    private final SharedPreferences prefs;

    c_2(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether a consent form is available. */
    public boolean a() {
        return true;
    }

    /** Consent status: 2 required until a choice is stored, then 3 obtained. */
    public int b() {
        return d() == 0 ? 2 : 3;
    }

    /** Requests a consent information update; answers on the main thread. */
    public void c(Activity activity, d params, b_2 success, a_2 failure) {
        new Handler(Looper.getMainLooper()).post(success::a);
    }

    /** Consent type: 0 unknown, 1 non-personalized, 2 personalized. */
    public int d() {
        return prefs.getInt(KEY_TYPE, 0);
    }
}
