// Stand-in, not the real class: exitsName looks for another epm_model of the same name in the runner's store.
package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class ModelValidatorUtils {

    /** The "name exists" text when another model has the model's name, else null. */
    public static String exitsName(DynamicObject model) {
        String name = String.valueOf(model.get("name"));
        for (DynamicObject other : Store.find("epm_model", new QFilter("id", "!=", model.getPkValue()), null, 0)) {
            if (name.equals(String.valueOf(other.get("name")))) {
                return "体系名称“" + name + "”已存在，请修改。";
            }
        }
        return null;
    }
}
