// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.fileimport;

public class RptTemplateImportLog {

    public RptTemplateImportLog() {
    }

    public RptTemplateImportLog(Long modelId, String number, String name, String errorType, Object message) {
    }

    public RptTemplateImportLog(Long modelId, String number, String name, String varNum, String varName, Object varTypeEnum, Boolean booleanValue, Object errorType, Object message) {
    }

    public Object getErrorType() {
        return null;
    }

    public kd.bos.dataentity.entity.DynamicObject toDynamicObject() {
        return null;
    }
}
