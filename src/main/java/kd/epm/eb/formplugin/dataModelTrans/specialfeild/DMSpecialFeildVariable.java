package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMSpecialFeildVariable {

    private static final DMSpecialFeildVariable INSTANCE = new DMSpecialFeildVariable();

    public static DMSpecialFeildVariable getInstance() {
        return INSTANCE;
    }

    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
    }
}
