// Stand-in, not the real class: only what this project calls, with plain defaults; toPrimitive converts.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static int[] toPrimitive(Integer[] integers) {
        return integers == null ? null : java.util.Arrays.stream(integers).mapToInt(Integer::intValue).toArray();
    }
}
