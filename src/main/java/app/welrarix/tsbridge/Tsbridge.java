/*
 * Static Java entry points into natively implemented functions bridged through go.Seq; the class
 * cannot be instantiated. Loading the class runs its static block, so Seq is touched and _init
 * runs before any other call. The stream call takes a LineSink for its lines and returns an id
 * that is later passed to stopStream.
 */
package app.welrarix.tsbridge;

import go.Seq;

public abstract class Tsbridge {
    static {
        // Seq is touched before _init so the bridge's own setup runs first.
        Seq.touch();
        _init();
    }

    private Tsbridge() {} // uninstantiable

    // No-op; referencing it forces the static initializer to run.
    public static void touch() {
    }

    private static native void _init();


    /**
     * Declared to throw, so a failed start surfaces as an exception.
     */
    public static native void start(String dataDir, String hostname, String controlUrl, String authKey) throws Exception;

    public static native void stop();

    public static native void networkChanged();

    public static native String status();

    public static native String logs();

    public static native String post(String url, String body, String token) throws Exception;

    /**
     * The returned id is the handle to pass to stopStream.
     */
    public static native long stream(String url, String token, LineSink sink);

    public static native void forward(long port, String target) throws Exception;

    public static native void stopStream(long id);

    // Java-side handle for a LineSink implemented in Go.
    private static final class proxyLineSink implements Seq.Proxy, LineSink {
        /**
         * Go-side reference number for the object this proxy wraps.
         */
        private final int refnum;

        @Override
        public final int incRefnum() {
            // Registers one more reference with Seq, then returns the same number.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyLineSink(int refnum) {
            this.refnum = refnum;
            // Tracks the proxy under refnum as it is built.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void onLine(String line);

        @Override
        public native void onEnd(String reason);
    }

}
