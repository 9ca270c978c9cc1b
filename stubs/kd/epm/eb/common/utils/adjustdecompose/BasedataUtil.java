// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.adjustdecompose;

public class BasedataUtil {

    public static String loadIndexName(int j, int i) {
        return null;
    }
}
