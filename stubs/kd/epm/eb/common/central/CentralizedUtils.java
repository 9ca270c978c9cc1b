// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.central;

import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Member;

public class CentralizedUtils {

    public static List<Member> mbgRangeString(IModelCacheHelper iModelCacheHelper, Object number, Object object, String o) {
        return null;
    }
}
