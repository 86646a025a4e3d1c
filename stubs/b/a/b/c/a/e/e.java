// Stand-in for play-core 1.x's Task (not served here), already complete when it is handed out:
// a = add completion listener, g = successful, e = result.
package b.a.b.c.a.e;

public final class e<T> {
    private final T result;
    private final boolean successful;

    public e(T result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public e<T> a(a_2<T> listener) {
        listener.a(this);
        return this;
    }

    public boolean g() {
        return successful;
    }

    public T e() {
        return result;
    }
}
