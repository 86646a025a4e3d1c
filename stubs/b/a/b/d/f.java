// Stand-in for Google's User Messaging Platform entry point (UserMessagingPlatform), which is not served
// here; it keeps the short names the app calls. a = consent information for a context, b = load a form.
package b.a.b.d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class f {
    /** OnConsentFormLoadSuccessListener. */
    public interface b_2 {
        void a(b.a.b.d.b_2 form);
    }

    /** OnConsentFormLoadFailureListener. */
    public interface a_2 {
        void b(e formError);
    }

    private f() {
    }

    public static c_2 a(Context context) {
        return new c_2(context);
    }

    /** Loads the form and answers on the main thread. */
    public static void b(Context context, b_2 success, a_2 failure) {
        new Handler(Looper.getMainLooper()).post(() -> success.a(new b.a.b.d.b_2(context)));
    }
}
