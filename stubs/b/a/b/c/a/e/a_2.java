// Stand-in for play-core 1.x's OnCompleteListener (not served here).
package b.a.b.c.a.e;

public interface a_2<T> {
    void a(e<T> task);
}
