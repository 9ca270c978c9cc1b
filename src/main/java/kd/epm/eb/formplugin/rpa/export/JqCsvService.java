package kd.epm.eb.formplugin.rpa.export;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.rpa.model.JQReport;

public class JqCsvService {

    public static JqCsvService getInstance() {
        return null;
    }

    public void createCsvFile(DynamicObject entityRef, DynamicObjectCollection sheetMappings, List cellMappingList, Map jqReportMap, Map csvFileMap, Map reportData, String postfix, Map floatRowRangeMap) {
    }

    public Boolean isFloat(String string, JQReport jqReport) {
        return null;
    }
}
