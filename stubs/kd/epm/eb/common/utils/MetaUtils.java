// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class MetaUtils {

    public static boolean verifyMetaLength(Object memberTreemodel, String string, String newNumber) {
        return false;
    }
}
