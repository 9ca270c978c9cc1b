// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class EntityUtils {

    public static void setDataWithOutPropertychanged(Object model, String ctrlKey, Object value) {
    }
}
