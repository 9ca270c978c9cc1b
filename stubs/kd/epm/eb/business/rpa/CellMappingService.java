// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import org.apache.poi.ss.usermodel.Workbook;

public class CellMappingService {

    public static RpaConstants.FileType getWorkbookType(String url) {
        return null;
    }

    public static Workbook getWorkbook(String url, Object workbookType) {
        return null;
    }

    public static Map<String, List<String>> getFloatArea(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        return null;
    }

    public static List<Integer[]> getAreaInt(List list) {
        return null;
    }

    public static int isInFloatArea(int row, int col, List areaIntList) {
        return 0;
    }

    public static void saveMappingCell(JSONObject dataCacheMap, Long sheetMappingId, Long rpaIntegrationId, IEbSpreadManager spreadManager, Map areaMap, String enumFieldConfig) {
    }

    public static int isInFloatArea(Integer ebSelRowInt, Integer ebSelColInt, List areaInt) {
        return 0;
    }
}
