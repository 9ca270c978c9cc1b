/*
 * Builds spreadsheet cells that carry dynamic column titles for a fixed report area.
 * getDynamicTitleCells gathers the area sheet's header rows, groups the title settings by title
 * range and turns each range's "x:y" positions into sheet coordinates and area column indexes. It
 * then indexes the cells in those columns by dimension number. buildDynamicTitleCells walks each
 * column of a range and joins prefix, a possibly trimmed member name and suffix for every setting
 * whose dimension appears there. Each non-empty title becomes one new cell in the shared result
 * list.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.template.TitleSplitTypeEnum;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

public class FixReportDynamicTitleUtils {


    /**
     * Returns an empty list when there are no title settings or no column dimensions; otherwise
     * the list holds one cell per titled column across all ranges.
     */
    public static List<ECell> getDynamicTitleCells(IMultiAreaSetting areaSetting, Map<String, Map<String, String>> varValus, IModelCacheHelper modelCacheHelper, Point areaStartPoint, boolean needDeleteRow) {
        List<ECell> updateCells = new ArrayList<>(10);
        List<FixTemplateDynTitle> fixTemplateDynTitles = areaSetting.getFixTemplateDynTitle();
        if (CollectionUtils.isEmpty(fixTemplateDynTitles)) {
            return updateCells;
        }

        // 设置参数准备
        ISheet areaSheet = areaSetting.getAreaSheet();
        String startPosition = areaSetting.getStartPosition();
        String[] split = startPosition.split(":");
        List<String> coldims = areaSetting.getColdims();
        List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();

        if (CollectionUtils.isEmpty(coldims)) {
            return updateCells;
        }

        List<ECell> cells = new ArrayList<>(10);
        // Reads rows 0 up to the number of column dimensions, the header rows where column members
        // sit, and pools their cells.
        for (int i = 0; i < coldims.size(); i++) {
            List<ECell> row = areaSheet.getRow(i);
            cells.addAll(row);
        }

        // Settings that share a title range build one combined title; only the first setting of
        // each group supplies the start and end positions.
        Map<String, List<FixTemplateDynTitle>> titleSettingMap = fixTemplateDynTitles.stream().collect(Collectors.groupingBy(FixTemplateDynTitle::getTitleRange, Collectors.toList()));

        for (Map.Entry<String, List<FixTemplateDynTitle>> entry : titleSettingMap.entrySet()) {
            List<FixTemplateDynTitle> value = entry.getValue();
            String titleStartPosition = value.get(0).getTitleStartPosition();
            String titleEndPosition = value.get(0).getTitleEndPosition();

            String[] titleStartPositionSplit = titleStartPosition.split(":");
            String[] titleEndPositionSplit = titleEndPosition.split(":");


            // The first part of each position is the column and the second the row, both offsets
            // added to the area's start point.
            int xStart = areaStartPoint.x + Integer.parseInt(titleStartPositionSplit[0]);
            int xEnd = areaStartPoint.x + Integer.parseInt(titleEndPositionSplit[0]);
            int yStart = areaStartPoint.y + Integer.parseInt(titleStartPositionSplit[1]);

            // Converts to a column index inside the area sheet: with a title start of "5:0" and an
            // area start position of "2:0", colStart is 5 - 2 = 3.
            int colStart = xStart - areaStartPoint.x - Integer.parseInt(split[0]);
            int colEnd = xEnd - areaStartPoint.x - Integer.parseInt(split[0]);

            Point titleStartPoint = null;
            // When rows are deleted, the title moves left by the number of row headers, e.g.
            // xStart 8 with two row headers gives column 6.
            if (needDeleteRow) {
                titleStartPoint = new Point(xStart - rowHeaders.size(), yStart);
            } else {
                titleStartPoint =new Point(xStart, yStart);
            }
            //指定动态表头区域内部的字段维度
            Map<Integer, Map<String, ECell>> cellMap = new HashMap<>(16);
            // Maps column to dimension number to cell; a later cell with the same dimension in the
            // same column replaces the earlier one.
            for (ECell cell : cells) {
                int col = cell.getCol();
                if (col >= colStart && col <= colEnd) {
                    // Every column in range gets an entry even without a dimension cell, leaving
                    // an empty map that the builder skips.
                    Map<String, ECell> stringECellMap = cellMap.computeIfAbsent(cell.getCol(), v -> new HashMap<>(6));
                    Object dimnumber = cell.getUserObject("dimnumber");
                    if (dimnumber != null && StringUtils.isNotEmpty(dimnumber.toString())) {
                        stringECellMap.put(String.valueOf(dimnumber), cell);
                    }
                }
            }

            // A range with no cells in its columns produces no title.
            if (cellMap.isEmpty()) {
                continue;
            }
            buildDynamicTitleCells(value, cellMap, colStart, colEnd, titleStartPoint, updateCells, varValus, modelCacheHelper);
        }
        return updateCells;
    }

    /**
     * 构建表头
     *
     * @param titleList
     * @param cellMap
     * @param colStart   列开始
     * @param colEnd     列结束
     * @param point      左上角
     * @param updateCells
     * @param varValus
     * @param modelCacheHelper
     */
    public static void buildDynamicTitleCells(List<FixTemplateDynTitle> titleList, Map<Integer, Map<String, ECell>> cellMap, int colStart, int colEnd, Point point, List<ECell> updateCells, Map<String, Map<String, String>> varValus, IModelCacheHelper modelCacheHelper) {
        List<ECell> cells = new ArrayList<>(10);
        int x = point.x;
        int y = point.y;
        // Counts columns walked from colStart, so column i is written at x + (i - colStart);
        // skipped columns still advance it, leaving gaps rather than shifting later titles.
        int offset = 0;
        boolean hasDelete = false;
        Long modelId = modelCacheHelper.getModelobj().getId();

        for (int i = colStart; i <= colEnd; i++) {
            Map<String, ECell> stringECellMap = cellMap.get(i);
            if (stringECellMap == null || stringECellMap.size() == 0) {
                offset++;
                continue;
            }
            StringBuilder stringBuilder = new StringBuilder();
            // The order of the settings sets the order in which their parts are joined within one
            // column's title.
            for (FixTemplateDynTitle dynTitle : titleList) {
                //{"titleRange":"","titleDimension":"","titlePrefix":"","titleSplitType":"","titleSplitCount":"","titleSuffix":""}
                String titleDimension = dynTitle.getTitleDimension();
                ECell eCell = stringECellMap.get(titleDimension);
                if (eCell == null) {
                    continue;
                }
                Object number = eCell.getUserObject("number");
                Object name = eCell.getUserObject("name");
                Object dimnumber = eCell.getUserObject("dimnumber");

                // A cell missing any of number, name or dimension number adds nothing for this
                // setting.
                if (number == null || name == null || dimnumber == null) {
                    continue;
                }
                //参数获取
                String titlePrefix = dynTitle.getTitlePrefix();
                stringBuilder.append(titlePrefix);
                // A member number containing "@" marks a report variable whose real member comes
                // from varValus.
                boolean isVal = String.valueOf(number).contains("@");

                String nameStr = String.valueOf(name);
                if (!MapUtils.isEmpty(varValus) && isVal) {
                    if (MapUtils.isEmpty(varValus)) {
                        stringBuilder.append(nameStr);
                    } else {
                        // Resolves the variable to the real member number for this dimension, then
                        // looks up the member by that number to take its current name.
                        String realDimByVar = ReportVarUtil.getRealDimByVar(modelId, String.valueOf(number), String.valueOf(dimnumber), varValus);
                        Member member = modelCacheHelper.getMemberByAnyView(String.valueOf(dimnumber), realDimByVar);
                        if (member == null) {
                            continue;
                        }
                        String memberName = member.getName();
                        String titleSplitType = dynTitle.getTitleSplitType();
                        int titleSplitCount = dynTitle.getTitleSplitCount();
                        // LEFT keeps the first n characters and RIGHT the last n, capped at the
                        // name's length: "Sales Dept" with count 5 gives "Sales" or " Dept". A
                        // count of 0 or an unmatched type appends no name.
                        if (TitleSplitTypeEnum.LEFT.getType().equals(titleSplitType) && titleSplitCount > 0) {
                            stringBuilder.append(memberName, 0, Math.min(titleSplitCount, memberName.length()));
                        } else if (TitleSplitTypeEnum.RIGHT.getType().equals(titleSplitType) && titleSplitCount > 0) {
                            stringBuilder.append(memberName, Math.max(memberName.length() - titleSplitCount, 0), memberName.length());
                        } else if (TitleSplitTypeEnum.NONE.getType().equals(titleSplitType)) {
                            stringBuilder.append(memberName);
                        }
                    }
                } else {
                    // Without variable values or a variable number, the title uses the name stored
                    // on the header cell itself.
                    String titleSplitType = dynTitle.getTitleSplitType();
                    int titleSplitCount = dynTitle.getTitleSplitCount();
                    if (TitleSplitTypeEnum.LEFT.getType().equals(titleSplitType) && titleSplitCount > 0) {
                        stringBuilder.append(nameStr, 0, Math.min(titleSplitCount, nameStr.length()));
                    } else if (TitleSplitTypeEnum.RIGHT.getType().equals(titleSplitType) && titleSplitCount > 0) {
                        stringBuilder.append(nameStr, Math.max(nameStr.length() - titleSplitCount, 0), nameStr.length());
                    } else if (TitleSplitTypeEnum.NONE.getType().equals(titleSplitType)) {
                        stringBuilder.append(nameStr);
                    }
                }
                String titleSuffix = dynTitle.getTitleSuffix();
                stringBuilder.append(titleSuffix);
            }
            // Columns whose joined text is empty get no cell.
            if (StringUtils.isNotEmpty(stringBuilder.toString())) {
                ECell eCell = new ECell(y, x + offset, stringBuilder.substring(0, stringBuilder.length()));
                cells.add(eCell);
            }
            offset++;
        }
        // Results are appended only after all columns are processed, so updateCells collects
        // titles from every range in turn.
        updateCells.addAll(cells);
    }
}
