package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import org.junit.jupiter.api.Test;

/** An import starts only with a target model and something to import. */
class DataModelImportCheckTest {

    @Test
    void anImportNeedsATargetModelAndContent() {
        DataModelImportParam param = new DataModelImportParam(false, "3", ImportModelTypeEnum.DEFAULT);
        param.setFileUrl("tempfile/model.zip");
        assertFalse(DataModelImportCheck.getInstance().checkImportParams(param));
        assertNull(new DataModelImportMain().doSave(param));
        param.setToModelID(7L);
        assertTrue(DataModelImportCheck.getInstance().checkImportParams(param));
        param.setFileUrl("");
        assertFalse(DataModelImportCheck.getInstance().checkImportParams(param));
    }
}
