package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;

/**
 * 模型导入参数校验：目标体系与导入内容（JSON 或文件地址）缺一不可。
 */
public class DataModelImportCheck {

    private static final Log log = LogFactory.getLog(DataModelImportCheck.class);

    /**
     * Holds no state, so one instance serves every caller.
     */
    private static final DataModelImportCheck INSTANCE = new DataModelImportCheck();

    public static DataModelImportCheck getInstance() {
        return INSTANCE;
    }

    /**
     * True when the import can start: a target model is given, and the content to import is
     * given as parsed JSON or as a file url.
     */
    public boolean checkImportParams(DataModelImportParam importParam) {
        // Both null and 0 count as no target model.
        if (importParam.getToModelID() == null || importParam.getToModelID() == 0L) {
            log.info("DataModelImportCheck: no target model.");
            return false;
        }
        // A non-null JSON object passes even if empty. Without one, the url must be non-empty; a
        // url of spaces passes.
        if (importParam.getJsonAllObject() == null
                && (importParam.getFileUrl() == null || importParam.getFileUrl().isEmpty())) {
            log.info("DataModelImportCheck: nothing to import.");
            return false;
        }
        return true;
    }
}
