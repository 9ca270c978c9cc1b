package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMSpecialFieldExecAnalysisCanvas {

    public static DMSpecialFieldExecAnalysisCanvas getInstance() {
        return null;
    }

    public boolean checkSameModelId(DataModelInnerParam innerParam) {
        return false;
    }

    public void getSpecialFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
    }

    public void getNumberFieldString_Import(DataModelInnerParam innerParam) {
    }

    public void getNameFieldString_Import(DataModelInnerParam innerParam) {
    }

    public boolean checkAnalysisCanvasNumber(DataModelInnerParam innerParam) {
        return false;
    }

    public boolean checkAnalysisCanvasBoxExisted(DataModelInnerParam innerParam) {
        return false;
    }
}
