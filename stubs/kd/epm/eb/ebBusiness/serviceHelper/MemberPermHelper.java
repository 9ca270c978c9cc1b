// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Set;

public class MemberPermHelper {

    public static Set<Long> getLimitedModelListByUser() {
        return null;
    }

    public static boolean ifUserHasRootPermByModel(Object userId, String string) {
        return false;
    }
}
