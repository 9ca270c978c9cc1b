package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMSpecialFeildVariable {

    public static DMSpecialFeildVariable getInstance() {
        return null;
    }

    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }
}
