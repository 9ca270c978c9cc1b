package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;

public class DMSpecialFeildVariable {

    private static final DMSpecialFeildVariable INSTANCE = new DMSpecialFeildVariable();

    public static DMSpecialFeildVariable getInstance() {
        return INSTANCE;
    }

    /** The parent (FPARENTID) of a period variable is a period variable of the file: it takes that one's new id; a root (0) stays. */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // An empty or zero parent is left unchanged; only a set parent is looked up.
        if (!IDUtils.isNotEmptyLong(IDUtils.toLong(value))) {
            return;
        }
        // The parent's old id is looked up, in text form, among the ids of t_eb_periodvariable.
        innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance()
                .getTargetValue(value.toString(), "t_eb_periodvariable", globlaParams, innerParam));
    }
}
