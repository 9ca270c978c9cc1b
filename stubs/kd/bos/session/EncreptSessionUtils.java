// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.session;

public class EncreptSessionUtils {

    public static String encryptSession(Object previewUrl) {
        return null;
    }
}
