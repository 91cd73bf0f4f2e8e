// Stand-in for the RSProx runtime, which no registry serves: only what the Seldetia launcher calls.
package net.rsprox.proxy.util;

@FunctionalInterface
public interface ProgressCallback {
    void onProgress(double progress, String text, String subText, String extra);
}
