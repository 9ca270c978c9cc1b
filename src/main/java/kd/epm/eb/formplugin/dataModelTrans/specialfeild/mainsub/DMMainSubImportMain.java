package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportMain;

/** The import of a main/sub model sync: the model import, whose parameter carries the main/sub settings. */
public class DMMainSubImportMain extends DataModelImportMain {

    /** The model import; a created sub-model then sits one level below its main model, whose number is its parent, and is in
     *  step with it as of now (its sync date: a later sync brings what the main model gets after). */
    @Override
    public DataModelImportResult doSave(DataModelImportParam importParam) {
        // The base import runs first, so the model row is loaded afterwards and the save starts
        // from what the import wrote.
        DataModelImportResult result = super.doSave(importParam);
        // A sub sync leaves the parent fields alone, and no parameter means nothing to change. In
        // both cases model stays null.
        DynamicObject model = importParam == null || importParam.getMainSubImportParam().getSubSync() ? null
                : BusinessDataServiceHelper.loadSingle(importParam.getToModelID(), "epm_model");
        // Without a parent number the model is left as the import saved it.
        if (model != null && importParam.getMainSubImportParam().getParentNumber() != null) {
            model.set("parentnumber", importParam.getMainSubImportParam().getParentNumber());
            // For example, a main model at level 2 gives the sub-model level 3.
            model.set("level", importParam.getMainSubImportParam().getParentLevel() + 1);
            model.set("syncdate", new java.util.Date());
            SaveServiceHelper.save(new DynamicObject[]{model});
        }
        return result;
    }
}
