// Stand-in for the User Messaging Platform's FormError (not served here): a = error code.
package b.a.b.d;

public final class e {
    private final int code;

    public e(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
