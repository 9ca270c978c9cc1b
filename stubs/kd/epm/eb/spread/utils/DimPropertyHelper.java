// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class DimPropertyHelper {

    public static void setPropertyCellUserObject(StyleCell styleCell, String dimNum, String string, String typenum, String typename, String string2) {
    }

    public static Map<String, Integer> getDimPosMap(Object rowHeaders) {
        return null;
    }

    public static Boolean isFullDimCells(Map rowDimPosMap, List row_dimMembers) {
        return null;
    }

    public static String beforeDelPropertyByQuoteTemplate(String nodeId) {
        return null;
    }

    public static Map<String, Map<String, List<PropertyObj>>> getNewPropertyDimMap(Map memsMap, Object modelId) {
        return null;
    }

    public static PropertyMemObj getMatchPropertyObj(String dimnum, String memnum, String propertyTypenum, String propertyMemnum, Map memPropertyMap) {
        return null;
    }

    public static String getPropertySign(Object number, String string, String string2) {
        return null;
    }

    public static Boolean checkPropertyCell(ECell eCell) {
        return null;
    }

    public static void checkPropertyIsExist(Long modelId, List f7items) {
    }

    public static int getPropertyCount(Object propertyMap, Object colpartitionDims) {
        return 0;
    }

    public static Map<String, Integer> getPropPosMap(Object colHeaders, String dimNum) {
        return null;
    }

    public static List<ECell> getUpdatePropertyCells(List ecellLists, Object modelId, Object spreadShowType) {
        return null;
    }

    public static int getDimAndPropPos(Object rowHeaders, Object number, Map curDimPropIndexes) {
        return 0;
    }

    public static String getFixPropertySign(String f7itmNumber, String string) {
        return null;
    }
}
