// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebSpread.util;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.epm.eb.common.utils.Point;

public class DataAndJsonTranslator {

    public static List<Integer[]> getLockedCells(JSONObject spreadJson) {
        return null;
    }

    public static String replaceOutlineElements(String spreadSerialFromPreview, String spreadSerial) {
        return null;
    }

    public static boolean templateHasOutLineElements(String spreadSerialFromPreview) {
        return false;
    }

    public static JSONObject fromSpreadJson(Object spreadserial) {
        return null;
    }

    public static JSONObject getDataTable(JSONObject spreadJson, Object string) {
        return null;
    }

    public static Point getSpreadRowAndColCount(JSONObject spreadJson) {
        return null;
    }
}
