// Stand-in, not the real class: only what this project calls, with plain defaults; reads the browser's sheet JSON
// ({"sheets":{<name>:{"data":{"dataTable":{<row>:{<col>:{"value":..,"style":{"locked":true}}}}}}}}).
package kd.epm.eb.ebSpread.util;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.epm.eb.common.utils.Point;

public class DataAndJsonTranslator {

    public static List<Integer[]> getLockedCells(JSONObject spreadJson) {
        List<Integer[]> locked = new java.util.ArrayList<>();
        JSONObject sheets = spreadJson == null ? null : spreadJson.getJSONObject("sheets");
        if (sheets != null) {
            for (String sheet : sheets.keySet()) {
                JSONObject table = getDataTable(spreadJson, sheet);
                if (table != null) {
                    table.forEach((row, cols) -> ((JSONObject) cols).forEach((col, cell) -> {
                        JSONObject style = ((JSONObject) cell).getJSONObject("style");
                        if (style != null && style.getBooleanValue("locked")) {
                            locked.add(new Integer[] {Integer.valueOf(row), Integer.valueOf(col)});
                        }
                    }));
                }
            }
        }
        return locked;
    }

    public static String replaceOutlineElements(String spreadSerialFromPreview, String spreadSerial) {
        return null;
    }

    public static boolean templateHasOutLineElements(String spreadSerialFromPreview) {
        return false;
    }

    public static JSONObject fromSpreadJson(Object spreadserial) {
        return spreadserial == null ? null : com.alibaba.fastjson.JSON.parseObject(String.valueOf(spreadserial));
    }

    public static JSONObject getDataTable(JSONObject spreadJson, Object string) {
        JSONObject sheet = spreadJson == null || spreadJson.getJSONObject("sheets") == null ? null : spreadJson.getJSONObject("sheets").getJSONObject(String.valueOf(string));
        return sheet == null || sheet.getJSONObject("data") == null ? null : sheet.getJSONObject("data").getJSONObject("dataTable");
    }

    public static Point getSpreadRowAndColCount(JSONObject spreadJson) {
        return null;
    }
}
