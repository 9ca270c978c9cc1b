// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class MetaUtils {

    public static boolean verifyMetaLength(Object memberTreemodel, String field, String newNumber) {
        return false;
    }
}
