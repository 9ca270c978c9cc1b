// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static int[] toPrimitive(Integer[] integers) {
        return null;
    }
}
