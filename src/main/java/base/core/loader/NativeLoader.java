/*
 * Holds the single static step that loads OpenCV's native code, needed before any org.opencv call.
 */
package base.core.loader;

public class NativeLoader {

    /**
     * Loads OpenCV's native library, which the org.opencv classes call into. The openpnp package
     * unpacks the build for this machine and loads it.
     */
    public static void load() {
        nu.pattern.OpenCV.loadLocally();
    }
}
