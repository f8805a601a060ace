/*
 * Callback interface: onLine takes each streamed line, onEnd takes a reason string.
 */
package app.welrarix.tsbridge;

public interface LineSink {
    void onLine(String line);
    void onEnd(String reason);
}
