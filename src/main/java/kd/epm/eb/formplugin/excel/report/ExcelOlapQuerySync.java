package kd.epm.eb.formplugin.excel.report;

import java.util.Map;

public class ExcelOlapQuerySync {

    public ExcelOlapQuerySync() {
    }

    public ExcelOlapQuerySync(Object templateModel, Object spreadManager, Object object, Object pageId, Object viewArea, Object refreshedRows, Map alldimensionWithMembers, Object modelCacheHelper) {
    }
}
