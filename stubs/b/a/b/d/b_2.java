// Stand-in for the User Messaging Platform's ConsentForm (not served here): a plain dialog with two choices
// that store the consent type and then call the dismissed listener.
package b.a.b.d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class b_2 {
    /** OnConsentFormDismissedListener; the error is null when the form closed normally. */
    public interface a_2 {
        void a(e formError);
    }

    private final Context context;

    b_2(Context context) {
        this.context = context;
    }

    /** Shows the form. */
    public void a(Activity activity, a_2 dismissed) {
        new AlertDialog.Builder(activity)
                .setTitle("Ad consent")
                .setMessage("How may ads be shown?")
                .setCancelable(false)
                .setPositiveButton("Personalized", (dialog, which) -> choose(2, dismissed))
                .setNegativeButton("Non-personalized", (dialog, which) -> choose(1, dismissed))
                .show();
    }

    private void choose(int type, a_2 dismissed) {
        context.getSharedPreferences(c_2.PREFS, Context.MODE_PRIVATE).edit().putInt(c_2.KEY_TYPE, type).apply();
        dismissed.a(null);
    }
}
