// Stand-in, not the real class: only what this project calls, with plain defaults; getDimPosMap and getPropPosMap give the places
// of an area's header (its rows' or columns' headers, in order): of each dimension, and of each property of a dimension
// (getDimAndPropPos both).
package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class DimPropertyHelper {

    public static void setPropertyCellUserObject(StyleCell styleCell, String dimNum, String memNum, String typenum, String typename, String propertyNum) {
    }

    public static Map<String, Integer> getDimPosMap(Object rowHeaders) {
        return getPropPosMap(rowHeaders, null);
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

    public static String getPropertySign(Object number, String seq, String string2) {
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

    /** The places of the dimension's properties among the headers (of the dimensions where dimNum is null). */
    public static Map<String, Integer> getPropPosMap(Object colHeaders, String dimNum) {
        Map<String, Integer> places = new java.util.HashMap<>();
        List<?> headers = (List<?>) colHeaders;
        for (int i = 0; headers != null && i < headers.size(); i++) {
            kd.epm.eb.spread.template.headerarea.HeaderInfo header = (kd.epm.eb.spread.template.headerarea.HeaderInfo) headers.get(i);
            if (dimNum == null ? "Dimension".equals(header.getType()) : "Property".equals(header.getType()) && dimNum.equals(header.getRefDim())) {
                places.put(header.getNumber(), i);
            }
        }
        return places;
    }

    public static List<ECell> getUpdatePropertyCells(List ecellLists, Object modelId, Object spreadShowType) {
        return null;
    }

    /** The place of the dimension among the headers; its properties' places go into curDimPropIndexes. */
    public static int getDimAndPropPos(Object rowHeaders, Object number, Map curDimPropIndexes) {
        curDimPropIndexes.putAll(getPropPosMap(rowHeaders, String.valueOf(number)));
        return getDimPosMap(rowHeaders).getOrDefault(String.valueOf(number), -1);
    }

    public static String getFixPropertySign(String f7itmNumber, String dseq) {
        return null;
    }
}
