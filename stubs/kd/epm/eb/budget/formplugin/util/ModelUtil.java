// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.budget.formplugin.util;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;

public class ModelUtil {

    public static List<QFilter> getModelFilter(Object view) {
        return null;
    }

    public static ApplicationTypeEnum queryApp(Object view) {
        return null;
    }
}
