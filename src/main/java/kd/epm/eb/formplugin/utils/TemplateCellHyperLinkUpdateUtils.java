/*
 * Rebuilds each template area's hyperlink map from the current spread cells. It first scans the
 * data table for cells whose value is wrapped in square brackets. For each such cell it finds the
 * area range containing it and records the cell's offset from that area's top-left point, grouped
 * by the cell value. It then updates each area's existing hyperlink entries against what was
 * collected, and clears the map of any area that has no bracketed cell left.
 */
package kd.epm.eb.formplugin.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

public class TemplateCellHyperLinkUpdateUtils {

    /**
     * 根据删减后的cell信息，更新超链接map
     */
    public static void removeRepeatCellInfo(JSONObject spreadJson, JSONObject dataTable, ITemplateModel templateModel) {

        // A caller may pass only the spread JSON; the data table is then extracted from it here.
        if (dataTable == null) {
            dataTable = DataAndJsonTranslator.getDataTable(spreadJson, null);
        }
        //若数据块为空，则直接返回
        if (dataTable == null) {
            return;
        }

        if (templateModel == null || CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
            return;
        }

        List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
        // Both maps are keyed by the area range string, so two areas with the same range string
        // share one entry and the later one wins.
        Map<String, RangeModel> areaSettingMap = new HashMap<>(areaRanges.size());
        Map<String, Point> areaSetingPoingMap = new HashMap<>(areaRanges.size());
        for (IMultiAreaSetting areaRange : areaRanges) {
            RangeModel rangeModel = new RangeModel(areaRange.getAreaRange());
            areaSettingMap.put(areaRange.getAreaRange(), rangeModel);
            // 使用fixed模板里面的工具类来获取 左上角点
            Point point = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            areaSetingPoingMap.put(areaRange.getAreaRange(), point);
        }

        // 所有超链接
        Map<String, Map<String, Set<CellHyperLinkPOJO>>> areaCellHyperLinkMap = new HashMap<>(16);


        for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
            // Row and column keys must be numeric strings, or Integer.valueOf throws
            // NumberFormatException; each row and cell value must be a JSONObject, or the cast
            // throws ClassCastException.
            Integer r = Integer.valueOf(rowEntry.getKey() + "");
            JSONObject columns = (JSONObject) rowEntry.getValue();
            for (Map.Entry<String, Object> columnEntry : columns.entrySet()) {
                Integer c = Integer.valueOf(columnEntry.getKey() + "");
                JSONObject column = (JSONObject) columnEntry.getValue();
                String value;
                // Only values such as "[abc]", starting with "[" and ending with "]", count as
                // hyperlink cells; null or plain text is skipped.
                if ((value = column.getString("value")) != null && value.startsWith("[") && value.endsWith("]")) {

                    String areaIndex = getAreaIndex(r, c, areaSettingMap);
                    if (areaIndex == null) {
                        continue;
                    }
                    Point point = areaSetingPoingMap.get(areaIndex);
                    if (point == null) {
                        continue;
                    }
                    Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaCellHyperLinkMap.computeIfAbsent(areaIndex, k -> new HashMap<>(16));
                    // Cells with the same bracketed value in the same area are collected into one
                    // set.
                    Set<CellHyperLinkPOJO> cellHyperLinkPOJOS = cellHyperLinkMap.computeIfAbsent(value, k -> new HashSet<>(16));
                    // Positions are stored relative to the area's start point, row offset first: a
                    // cell at r=5, c=3 in an area whose point is x=1, y=2 gives (4, 2).
                    cellHyperLinkPOJOS.add(new CellHyperLinkPOJO(r - point.y, c - point.x));
                }

            }

        }

        // 设置超链接
        for (IMultiAreaSetting areaRange : areaRanges) {
            Map<String, Set<CellHyperLinkPOJO>> newCellInfo = areaCellHyperLinkMap.get(areaRange.getAreaRange());
            if (newCellInfo != null && newCellInfo.size() != 0) {
                // An explicit iterator is used so stale entries can be removed during the walk
                // without a ConcurrentModificationException.
                Iterator<Map.Entry<String, Set<CellHyperLinkPOJO>>> iterator = areaRange.getCellHyperLinkMap().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Set<CellHyperLinkPOJO>> next = iterator.next();
                    // An existing key is matched only on its text up to the first "]", with "]"
                    // added back, so the key "[a]x" is looked up as "[a]".
                    String[] split = next.getKey().split("]");
                    if (!newCellInfo.containsKey(split[0] + "]")) {
                        iterator.remove();
                    } else {
                        // Matching entries get the freshly collected position set; values present
                        // in newCellInfo but missing from the existing map are not added.
                        next.setValue(newCellInfo.get(split[0] + "]"));
                    }
                }
                continue;
            }
            // An area with no bracketed cell has its whole hyperlink map set to null.
            areaRange.setCellHyperLinkMap(null);
        }

    }

    /**
     * Returns the key of the first range whose bounds contain (r, c), with both ends inclusive. It
     * returns null when any argument is null or no range matches. Because HashMap order is
     * unspecified, the winner among overlapping ranges is not fixed.
     */
    public static String getAreaIndex(Integer r, Integer c, Map<String, RangeModel> areaSettingMap) {

        if (r == null || c == null || areaSettingMap == null) {
            return null;
        }
        String index = null;
        for (Map.Entry<String, RangeModel> stringRangeModelEntry : areaSettingMap.entrySet()) {
            RangeModel value = stringRangeModelEntry.getValue();
            if (r >= value.getY_start() && r <= value.getY_end() && c >= value.getX_start() && c <= value.getX_end()) {
                index = stringRangeModelEntry.getKey();
                break;
            }
        }
        return index;

    }
}
