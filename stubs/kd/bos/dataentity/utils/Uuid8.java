// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.utils;

public class Uuid8 {

    public static String generateShortUuid() {
        return null;
    }
}
