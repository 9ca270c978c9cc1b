// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JSONUtils {

    public static String toString(List adjustList) {
        return null;
    }

    public static String toString(Collection tmpColls) {
        return null;
    }

    public static Object toString(Map dealBalances) {
        return null;
    }
}
