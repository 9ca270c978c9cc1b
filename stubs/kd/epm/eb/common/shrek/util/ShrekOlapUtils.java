// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.util;

public class ShrekOlapUtils {

    public static String getCubeNumber(Object dataset) {
        return null;
    }
}
