// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.template;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.QFBuilder;

public class TemplateUtils {

    public static Map<Long, DynamicObject> queryTemplate(Object modelByNewEB, QFBuilder qFBuilder) {
        return null;
    }
}
