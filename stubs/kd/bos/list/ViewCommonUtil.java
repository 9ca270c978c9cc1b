// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

public class ViewCommonUtil {

    public static boolean getListColumnVisible(boolean isList, boolean isLookup, int visibleValue) {
        return false;
    }
}
