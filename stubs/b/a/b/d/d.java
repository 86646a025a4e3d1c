// Stand-in for the User Messaging Platform's ConsentRequestParameters and its builder a_2 (not served
// here): b = app id, a = build. The stand-in needs no app id.
package b.a.b.d;

public final class d {
    public static final class a_2 {
        public a_2 b(String appId) {
            return this;
        }

        public d a() {
            return new d();
        }
    }
}
