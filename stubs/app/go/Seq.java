// Stand-in for gomobile's runtime class go.Seq (the Go library behind Tsbridge can't be had): only
// the members Tsbridge.java calls. It loads no library and tracks no Go objects.
package go;

public abstract class Seq {
    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy proxy) {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
    }

    public interface Proxy {
        int incRefnum();
    }
}
