package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMSpecialFieldExecAnalyse {

    private static final DMSpecialFieldExecAnalyse INSTANCE = new DMSpecialFieldExecAnalyse();

    public static DMSpecialFieldExecAnalyse getInstance() {
        return INSTANCE;
    }

    public void getSpecialFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
    }
}
