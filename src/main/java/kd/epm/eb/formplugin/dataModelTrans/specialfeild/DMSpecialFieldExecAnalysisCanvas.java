/*
 * Answers import questions about analysis canvas rows. checkSameModelId compares the source model
 * id in the import parameters with the target model id. The number and box checks answer false for
 * every line.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMSpecialFieldExecAnalysisCanvas {

    private static final DMSpecialFieldExecAnalysisCanvas INSTANCE = new DMSpecialFieldExecAnalysisCanvas();

    public static DMSpecialFieldExecAnalysisCanvas getInstance() {
        return INSTANCE;
    }

    /** The canvas is imported into the model it was exported from. */
    public boolean checkSameModelId(DataModelInnerParam innerParam) {
        // A null source id counts as a different model, even when the target id is null too.
        Long fromModelId = innerParam.getImportParam().getFromModelID();
        // Compared with equals, since == on Long compares references outside the cached small
        // range. Example: source 1001 and target 1001 give true.
        return fromModelId != null && fromModelId.equals(innerParam.getImportParam().getToModelID());
    }

    public void getSpecialFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
    }

    public void getNumberFieldString_Import(DataModelInnerParam innerParam) {
    }

    public void getNameFieldString_Import(DataModelInnerParam innerParam) {
    }

    /**
     * False for every line.
     */
    public boolean checkAnalysisCanvasNumber(DataModelInnerParam innerParam) {
        return false;
    }

    /**
     * False for every line.
     */
    public boolean checkAnalysisCanvasBoxExisted(DataModelInnerParam innerParam) {
        return false;
    }
}
