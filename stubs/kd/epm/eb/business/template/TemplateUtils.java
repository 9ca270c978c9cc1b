// Stand-in, not the real class: only what this project calls; queryTemplate gives the store's eb_templateentity records that the filters match, by id.
package kd.epm.eb.business.template;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.QFBuilder;

public class TemplateUtils {

    public static Map<Long, DynamicObject> queryTemplate(Object modelByNewEB, QFBuilder qFBuilder) {
        Map<Long, DynamicObject> templates = new java.util.LinkedHashMap<>();
        for (DynamicObject t : kd.bos.runner.Store.find("eb_templateentity", qFBuilder.toArray(), null, 0)) {
            templates.put(t.getLong("id"), t);
        }
        return templates;
    }
}
