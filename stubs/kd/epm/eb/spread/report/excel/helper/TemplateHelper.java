// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.report.excel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.spread.template.ITemplateModel;

public class TemplateHelper {

    public static ITemplateModel parseTemplateModel(DynamicObject templateDynamicObj) {
        return null;
    }
}
