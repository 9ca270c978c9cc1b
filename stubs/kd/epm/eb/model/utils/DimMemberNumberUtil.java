// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.model.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DimMemberNumberUtil {

    public static String getCodeNumber(Object modelCacheHelper, String dimnumber, DynamicObject parent, boolean flag) {
        return null;
    }

    public static String doCheck(String number) {
        return null;
    }
}
