// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import kd.bos.entity.filter.FilterField;

public class SingleOrgContextHelper {

    public static boolean isNeedHideOrg(FilterField filterField) {
        return false;
    }
}
