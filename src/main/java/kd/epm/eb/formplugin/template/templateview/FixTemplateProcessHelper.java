/*
 * Static helpers for fixed-template areas, each a "start:end" range of cell references, a start
 * position "x:y" offset from its top-left where headers begin, and a sheet indexed from there,
 * with float ranges, hyperlinks and properties. Most methods convert between absolute (x column, y
 * row) and area-relative coordinates, test overlaps and find header and data parts. Insert or
 * delete runs in order: insertDelRowCol sorts areas into inner and outer sets, the set overload
 * rewrites inner areas and the grid, and adjustAffectedAreas shifts outer ones, reporting
 * old-to-new ranges that adjustDimensionViews uses to rekey "dimNumber_areaStart" views. Other
 * methods settle those views, locks and groupings.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.BorderStyleEnum;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no instance state: apart from the three overlap-type constants, every member is a static
 * method that works only on the arguments it is given, so callers own and supply all template,
 * sheet and spread objects.
 */
public class FixTemplateProcessHelper
{
    /**
     * Return values of checkRowColOverlap and checkRowColOverlapOnAreas: ROW when row spans
     * intersect, COL when column spans intersect, ROWCOL when both do; sortAreas switches its sort
     * key when it gets COL.
     */
    public static final String ROW = "row";
    public static final String COL = "col";
    public static final String ROWCOL = "rowcol";
    
    /**
     * Scans areas in list order and returns the first whose range contains the absolute cell,
     * bounds inclusive, with row compared to y and column to x; when ranges overlap the earlier
     * list entry wins. Areas with a null range or one that does not split into exactly two parts
     * are skipped. Example: range start (x=2,y=3), end (x=5,y=8): row 8, col 5 matches, row 9 does
     * not. Returns null for a null or empty list or when no area contains the cell.
     */
    public static IMultiAreaSetting getAreaSettingOnRowCol(int row, int col, List<IMultiAreaSetting> areaSettings)
    {
        if (areaSettings == null || areaSettings.isEmpty())
        {
            return null;
        }
        
        for (IMultiAreaSetting area : areaSettings)
        {
            if (area.getAreaRange() == null)
            {
                continue;
            }
            
            String[] startEndPos = area.getAreaRange().split(":");
            if (startEndPos.length != 2)
            {
                continue;
            }
            
            Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);
            Point endPoint = ExcelUtils.pos2Point(startEndPos[1]);
            if (row >= startPoint.y && row <= endPoint.y && col >= startPoint.x && col <= endPoint.x)
            {
                return area;
            }
        }
        
        return null;
    }
    
    /**
     * Finds the owning area, then reads its sheet, whose cell (0,0) sits at the data start, that
     * is the range start moved by the start position. Returns null when no area contains the cell,
     * the area has no sheet, or the cell lies above or left of the data start.
     */
    public static ECell getECellOnRowCol(int row, int col, List<IMultiAreaSetting> areaSettings)
    {
        if (areaSettings == null || areaSettings.isEmpty())
        {
            return null;
        }
        
        IMultiAreaSetting area = getAreaSettingOnRowCol(row, col, areaSettings);
        if (area != null && area.getAreaSheet() != null)
        {
            // Example: range start (x=2,y=3) with start position "1:0" gives data point (x=3,y=3),
            // so absolute row 5, col 4 maps to sheet row 2, col 1. With no start position the
            // absolute indexes are used unchanged.
            Point dataPoint = getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            
            int areaRowIndex = row - (dataPoint == null ? 0 : dataPoint.y);
            int areaColIndex = col - (dataPoint == null ? 0 : dataPoint.x);
            // Cells inside the range but before the start position give a negative offset and are
            // reported as having no cell instead of being read.
            if (areaRowIndex < 0 || areaColIndex < 0)
            {
                return null;
            }
            
            return area.getAreaSheet().getECellNotAdd(areaRowIndex, areaColIndex);
        }
        
        return null;
    }
    
    /**
     * Collects every source area whose range ExcelUtils.isOverlap reports as overlapping the
     * target range, keeping source order. Returns null, not an empty list, when the target is
     * empty or there are no sources; an empty list means sources existed but none overlap.
     */
    public static List<IMultiAreaSetting> getListOverlapAreaRange(String tarArea, List<IMultiAreaSetting> sourceAreas)
    {
        if (StringUtils.isEmpty(tarArea) || sourceAreas == null || sourceAreas.isEmpty())
        {
            return null;
        }
        
        List<IMultiAreaSetting> areaSettings = new ArrayList<>(16);
        
        for (IMultiAreaSetting e : sourceAreas)
        {
            if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea))
            {
                areaSettings.add(e);
            }
        }
        
        return areaSettings;
    }
    
    /**
     * Same filter as getListOverlapAreaRange but on bare range strings: null for empty input, a
     * possibly empty list otherwise.
     */
    public static List<String> getListOverlapAreaRangeStr(String tarArea, List<String> sourceAreas)
    {
        if (StringUtils.isEmpty(tarArea) || sourceAreas == null || sourceAreas.isEmpty())
        {
            return null;
        }
        
        List<String> areaSettings = new ArrayList<>(16);
        
        for (String e : sourceAreas)
        {
            if (ExcelUtils.isOverlap(e, tarArea))
            {
                areaSettings.add(e);
            }
        }
        
        return areaSettings;
    }
    
    /**
     * Keeps the start reference and moves only the end by colCount columns and rowCount rows, so
     * the area grows right and down. Example: end (x=5,y=9) with rowCount 2 and colCount 1 becomes
     * end (x=6,y=11). Returns null for a null area or one that is not exactly "start:end".
     */
    public static String getExpendedAreaRange(String area, int rowCount, int colCount)
    {
        if (area == null)
        {
            return null;
        }
        
        String[] areaRange = area.split(":");
        if (areaRange.length == 2)
        {
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            return areaRange[0] + ":" + ExcelUtils.xy2Pos(endPoint.x + colCount, endPoint.y + rowCount);
        }
        
        return null;
    }
    
    /**
     * Mirror of getExpendedAreaRange: the end moves left by colCount and up by rowCount while the
     * start stays. The result is built as given, so callers must keep the counts within the area's
     * size.
     */
    public static String getShrinkedAreaRange(String area, int rowCount, int colCount)
    {
        if (area == null)
        {
            return null;
        }
        
        String[] areaRange = area.split(":");
        if (areaRange.length == 2)
        {
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            return areaRange[0] + ":" + ExcelUtils.xy2Pos(endPoint.x - colCount, endPoint.y - rowCount);
        }
        
        return null;
    }
    
    /**
     * Shifts each area's bounds for rows or columns inserted (isDeletion false) or deleted (true):
     * every index at or before a bound moves that bound by one. Indexes are applied one after
     * another against the already shifted bounds, so their order matters. Example: inserting rows
     * [2,5] on an area over rows 3..8 gives 4..9 after index 2, then index 5 reaches only the end,
     * giving 4..10. Every area must have a two-part range; either index list may be null to leave
     * that axis alone.
     */
    public static void rePositionAreaRanges(List<Integer> rowindexs, List<Integer> colindexs,
            List<IMultiAreaSetting> areaRanges, boolean isDeletion)
    {
        if (areaRanges != null && !areaRanges.isEmpty())
        {
            areaRanges.forEach(area -> {
                
                String[] startEndPos = area.getAreaRange().split(":");
                Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);
                Point endPoint = ExcelUtils.pos2Point(startEndPos[1]);
                
                int sr = startPoint.y;
                int sc = startPoint.x;
                int er = endPoint.y;
                int ec = endPoint.x;
                
                if (rowindexs != null)
                {
                    for (Integer i : rowindexs)
                    {
                        if (isDeletion)
                        {
                            sr = i <= sr ? sr - 1 : sr;
                            er = i <= er ? er - 1 : er;
                        }
                        else
                        {
                            sr = i <= sr ? sr + 1 : sr;
                            er = i <= er ? er + 1 : er;
                        }
                    }
                }
                
                if (colindexs != null)
                {
                    for (Integer i : colindexs)
                    {
                        if (isDeletion)
                        {
                            sc = i <= sc ? sc - 1 : sc;
                            ec = i <= ec ? ec - 1 : ec;
                        }
                        else
                        {
                            sc = i <= sc ? sc + 1 : sc;
                            ec = i <= ec ? ec + 1 : ec;
                        }
                    }
                }
                
                // The range string is rewritten only when a bound moved, so untouched areas keep
                // their exact original text.
                if (sr != startPoint.y || sc != startPoint.x || er != endPoint.y || ec != endPoint.x)
                {
                    area.setAreaRange(ExcelUtils.xy2Pos(sc, sr) + ":" + ExcelUtils.xy2Pos(ec, er));
                }
            });
        }
    }
    
    /**
     * Returns the absolute cell's offset from the range's top-left as "columns:rows", the same
     * "x:y" form that start positions use. Example: range start (x=2,y=3) and absolute cell
     * (x=5,y=4) give "3:1". Null for empty input or a range that does not split into two parts.
     */
    public static String getXYRelatedToAreaRange(String areaRange, String absolutePosition)
    {
        if (StringUtils.isEmpty(areaRange) || StringUtils.isEmpty(absolutePosition))
        {
            return null;
        }
        
        String[] areaStartEndPos = areaRange.split(":");
        if (areaStartEndPos.length == 2)
        {
            Point areaStartPoint = ExcelUtils.pos2Point(areaStartEndPos[0]);
            Point absPoint = ExcelUtils.pos2Point(absolutePosition);
            
            // The column subtraction runs before the string join because Java evaluates + and -
            // left to right; the row part needs its parentheses, or the expression would try to
            // subtract from a string and not compile.
            return absPoint.x - areaStartPoint.x + ":" + (absPoint.y - areaStartPoint.y);
        }
        
        return null;
    }
    
    /**
     * Turns an absolute cell into a point relative to the area's data start by taking its offset
     * from the range start and subtracting the start position. Continuing the example above with
     * start position "1:0", "3:1" becomes (x=2,y=1). Cells before the data start give negative
     * coordinates; null comes back only for missing input or a missing start position. The start
     * position must be two integers joined by a colon, or parseInt throws.
     */
    public static Point absRelatedToAreaDataPoint(IMultiAreaSetting multiAreaSetting, String absolutePosition)
    {
        if (multiAreaSetting == null || StringUtils.isEmpty(absolutePosition))
        {
            return null;
        }
        
        String xyRelated = getXYRelatedToAreaRange(multiAreaSetting.getAreaRange(), absolutePosition);
        String xyStartPos = multiAreaSetting.getStartPosition();
        
        if (xyRelated != null && xyStartPos != null)
        {
            return new Point(
                    Integer.parseInt(xyRelated.split(":")[0]) - Integer.parseInt(xyStartPos.split(":")[0]),
                    Integer.parseInt(xyRelated.split(":")[1]) - Integer.parseInt(xyStartPos.split(":")[1]));
        }
        
        return null;
        
    }
    
    /**
     * Formats the point as "x:y" and delegates to the string overload; a null point gives null.
     */
    public static Point getAbsolutePosPoint(String areaRange, Point relatedPosition)
    {
        return relatedPosition == null ? null : getAbsolutePosPoint(areaRange, relatedPosition.x + ":" + relatedPosition.y);
    }

    /**
     * Adds an "x:y" offset to the range's top-left cell to get an absolute point, the inverse of
     * getXYRelatedToAreaRange. Example: range start (x=2,y=3) and offset "1:2" give (x=3,y=5).
     * Empty strings or either string not splitting into two parts give null; non-numeric offset
     * parts make parseInt throw NumberFormatException.
     */
    public static Point getAbsolutePosPoint(String areaRange, String relatedPosition)
    {
        if (StringUtils.isEmpty(areaRange) || StringUtils.isEmpty(relatedPosition))
        {
            return null;
        }
        
        String[] startEndPos = areaRange.split(":");
        String[] relatedPos = relatedPosition.split(":");
        
        if (startEndPos.length != 2 || relatedPos.length != 2)
        {
            return null;
        }
        
        Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);
        Point dataPoint = new Point(Integer.parseInt(relatedPos[0]), Integer.parseInt(relatedPos[1]));
        
        return new Point(dataPoint.x + startPoint.x, dataPoint.y + startPoint.y);
    }
    
    /**
     * Builds the absolute range of row-header cells below the column headers: columns run from the
     * start-position column across one column per row dimension and row property, rows run from
     * just past the column-header and column-property rows to the range's last row. Example: range
     * start (0,0), start position "0:0", two row dimensions, one column dimension, no properties,
     * last row 10: start cell (x=0,y=1), end cell (x=1,y=10). Returns null if the area, its start
     * position or its range is missing; rowdims and coldims must be non-null.
     */
    public static String getValidFloatRange(IMultiAreaSetting areaSetting, Map<String, List<PropertyObj>> propertyMap)
    {
        if (areaSetting == null || areaSetting.getStartPosition() == null || areaSetting.getAreaRange() == null)
        {
            return null;
        }
        
        String areaRange = areaSetting.getAreaRange();
        String[] startPosSplit = areaSetting.getStartPosition().split(":");
        String[] areaRangeSplit = areaRange.split(":");
        Point endPos = ExcelUtils.pos2Point(areaRangeSplit[1]);
        int startPos_x = Integer.parseInt(startPosSplit[0]);
        int startPos_y = Integer.parseInt(startPosSplit[1]);
        
        int rowSize = areaSetting.getRowdims().size();
        int colSize = areaSetting.getColdims().size();
        
        if (propertyMap != null)
        {
            rowSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
            colSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
        }
        
        Point startPoint = getAbsolutePosPoint(areaRange, startPos_x + ":" + (startPos_y + colSize));
        Point endPoint = getAbsolutePosPoint(areaRange, (startPos_x + rowSize - 1) + ":" + endPos.y);
        
        if (startPoint == null || endPoint == null)
        {
            return null;
        }
        
        return ExcelUtils.xy2Pos(startPoint.x, startPoint.y) + ":"
                + ExcelUtils.xy2Pos(endPoint.x, endPos.y);
    }
    
    /**
     * Reports whether the selected range shares rows, columns or both with the defined areas. The
     * two flags are gathered over all areas independently, so ROWCOL can come from one area
     * sharing rows and another sharing columns. Example: a selection on rows 2..4, column 1
     * against an area on rows 3..6, columns 5..7 gives ROW. Returns null when the selection is
     * empty or has no colon, the list is empty, or nothing is shared; areas with missing or
     * malformed ranges are skipped.
     */
    public static String checkRowColOverlap(String selectedArea, List<IMultiAreaSetting> areaSettings)
    {
        if (StringUtils.isEmpty(selectedArea) || selectedArea.indexOf(":") < 0 || areaSettings == null || areaSettings.isEmpty())
        {
            return null;
        }
        
        boolean rowOverlap = false;
        boolean colOverlap = false;
        
        String[] startEndPos = selectedArea.split(":");
        String[] tempStartEndPos = null;
        Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);
        Point endPoint = ExcelUtils.pos2Point(startEndPos[1]);
        
        for (IMultiAreaSetting areaSetting : areaSettings)
        {
            if (areaSetting.getAreaRange() == null)
            {
                continue;
            }
            
            tempStartEndPos = areaSetting.getAreaRange().split(":");
            if (tempStartEndPos.length != 2)
            {
                continue;
            }
            
            Point tempStartPoint = ExcelUtils.pos2Point(tempStartEndPos[0]);
            Point tempEndPoint = ExcelUtils.pos2Point(tempStartEndPos[1]);
            
            // Two closed intervals [a,b] and [c,d] intersect unless a > d or b < c; the same test
            // is applied to columns just below.
            if (!(startPoint.y > tempEndPoint.y || endPoint.y < tempStartPoint.y))
            {
                rowOverlap = true;
            }
            
            if (!(startPoint.x > tempEndPoint.x || endPoint.x < tempStartPoint.x))
            {
                colOverlap = true;
            }
            
        }
        
        return rowOverlap && colOverlap ? ROWCOL : (rowOverlap ? ROW : (colOverlap ? COL : null));
    }
    
    /**
     * Checks every pair of areas once, with j starting after i, using the same interval test as
     * checkRowColOverlap; flags carry over between pairs and ROWCOL is returned as soon as both
     * are set. Fewer than two areas give null. Unlike checkRowColOverlap nothing is skipped here,
     * so each range must be non-null and two-part.
     */
    public static String checkRowColOverlapOnAreas(List<IMultiAreaSetting> areaSettings)
    {
        if (areaSettings == null || areaSettings.size() < 2)
        {
            return null;
        }
        
        boolean rowOverlap = false;
        boolean colOverlap = false;
        
        for (int i = 0; i < areaSettings.size(); i++)
        {
            for (int j = i + 1; j < areaSettings.size(); j++)
            {
                String[] startEndPos1 = areaSettings.get(i).getAreaRange().split(":");
                String[] startEndPos2 = areaSettings.get(j).getAreaRange().split(":");
                
                Point startPoint1 = ExcelUtils.pos2Point(startEndPos1[0]);
                Point endPoint1 = ExcelUtils.pos2Point(startEndPos1[1]);
                
                Point startPoint2 = ExcelUtils.pos2Point(startEndPos2[0]);
                Point endPoint2 = ExcelUtils.pos2Point(startEndPos2[1]);
                
                if (!(startPoint1.y > endPoint2.y || endPoint1.y < startPoint2.y))
                {
                    rowOverlap = true;
                }
                
                if (!(startPoint1.x > endPoint2.x || endPoint1.x < startPoint2.x))
                {
                    colOverlap = true;
                }
                
                if (rowOverlap && colOverlap)
                {
                    return ROWCOL;
                }
            }
        }
        
        return rowOverlap && colOverlap ? ROWCOL : (rowOverlap ? ROW : (colOverlap ? COL : null));
    }
    
    /**
     * 验证数据区域的合法性
     */
    public static boolean validateArea(String area)
    {
        if (StringUtils.isEmpty(area.trim()))
        {
            return false;
        }
        
        String[] startEndPos = area.split(":");
        if (startEndPos.length == 2)
        {
            try
            {
                Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);
                Point endPoint = ExcelUtils.pos2Point(startEndPos[1]);
                
                return startPoint.x <= endPoint.x && startPoint.y <= endPoint.y;
            }
            catch (Exception e)
            {
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * 验证数据区域Area与起始单元格StartPosition的合法性
     */
    public static String validateAreaStartPosition(String area, String startPosition)
    {
        if (StringUtils.isEmpty(area))
        {
            return ResManager.loadKDString("无效的数据区域。", "FixTemplateProcessHelper_0", "epm-eb-formplugin",
                    new Object[0]);
        }
        
        if (StringUtils.isEmpty(startPosition))
        {
            return ResManager.loadKDString("无效的起始单元格。", "FixTemplateProcessHelper_1", "epm-eb-formplugin",
                    new Object[0]);
        }
        
        String[] areaSplit = area.split(":");
        if (areaSplit.length != 2)
        {
            return ResManager.loadKDString("无效的数据区域。", "FixTemplateProcessHelper_0", "epm-eb-formplugin",
                    new Object[0]);
        }
        
        try
        {
            return ExcelUtils.checkPosValidata(areaSplit[0], areaSplit[1], startPosition);
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }
    
    /**
     * 排序数据区域及其浮动信息
     */
    public static void sortAreas(List<IMultiAreaSetting> areaSettings)
    {
        if (areaSettings == null || areaSettings.size() == 0)
        {
            return;
        }
        
        if (areaSettings.size() > 1)
        {
            String overlapType = checkRowColOverlapOnAreas(areaSettings);
            // 只有列重叠时按起始行排序，否则按起始列排序
            if (COL.equals(overlapType))
            {
                areaSettings.sort(Comparator.comparingInt(a -> {
                    return ExcelUtils.pos2Point(a.getAreaRange().split(":")[0]).y;
                }));
            }
            else
            {
                areaSettings.sort(Comparator.comparingInt(a -> {
                    return ExcelUtils.pos2Point(a.getAreaRange().split(":")[0]).x;
                }));
            }
            
        }
        
        // 对浮动信息进行排序
        areaSettings.forEach(a -> {
            
            // Any float direction other than 1, including -1 for no float, falls to the row-offset
            // sort; lists with fewer than two entries are left as they are.
            List<MultiAreaSetting.FloatInfo> floatInfos = a.getFloatInfos();
            if (floatInfos != null && floatInfos.size() > 1)
            {
                // 根据a.getFloatOnWhere()判断浮动方向是行还是列，0是行，1是列
                if (a.getFloatOnWhere() == 1)
                {
                    // 按列偏移排序
                    floatInfos.sort(Comparator.comparingInt(f -> f.getCol_offset()));
                }
                else
                {
                    // 按行偏移排序
                    floatInfos.sort(Comparator.comparingInt(f -> f.getRow_offset()));
                }
                
            }
            
        });
        
    }
    
    /**
     * Copies value, user object map and float flag from each source cell to the target cell at the
     * same row and column. A cell qualifies when it is a property cell whose "dimnum" user object
     * is in userObjVals, when its userObjKey user object is in userObjVals, or when it is a float
     * cell and includeFloatCell is set. The scan covers the source's real max rows and columns;
     * cells that do not qualify leave the target untouched. Does nothing if either sheet, the key
     * or the value set is missing.
     */
    public static void copyCellsByUserObject(ISheet source, ISheet target, String userObjKey, Set userObjVals,
            boolean includeFloatCell)
    {
        
        if (source == null || target == null || StringUtils.isEmpty(userObjKey) || userObjVals == null)
        {
            return;
        }
        
        int maxCols = source.getRealMaxCols();
        int maxRows = source.getRealMaxRows();
        
        for (int r = 0; r < maxRows; r++)
        {
            
            for (int c = 0; c < maxCols; c++)
            {
                ECell eCell = source.getECellNotAdd(r, c);
                
                if (eCell != null)
                {
                    Boolean isPropertyCell = DimPropertyHelper.checkPropertyCell(eCell);
                    String propertyDimNum = "";
                    if (eCell.getUserObject("dimnum") != null)
                    {
                        propertyDimNum = eCell.getUserObject("dimnum").toString();
                    }
                    if ((isPropertyCell && userObjVals.contains(propertyDimNum))
                            || userObjVals.contains(eCell.getUserObject(userObjKey))
                            || (eCell.isFloatCell() && includeFloatCell))
                    {
                        ECell targetCell = target.getECell(r, c);
                        targetCell.setValue(eCell.getValue());
                        if (eCell.hasUserObject())
                        {
                            targetCell.setUserObject(eCell.getUserObject());
                        }
                        
                        targetCell.setFloatCell(eCell.isFloatCell());
                    }
                }
            }
        }
    }
    
    /**
     * 通过选中区域获取该区域相关的数据区域（不包括行列维度等）, 获得的坐标参考于标准excel
     */
    public static CellArea getDataCellArea(String selectedArea, ITemplateModel templateModel)
    {
        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        //固定数据区域
        if (areaSetting != null)
        {
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
                    areaSetting.getStartPosition());
            Point endPoint = ExcelUtils.pos2Point(areaSetting.getAreaRange().split(":")[1]);
            
            int dimRowCount = areaSetting.getColdims().size();
            int dimColCount = areaSetting.getRowdims().size();
            
            if (areaSetting.getDimPropertys() != null && areaSetting.getDimPropertys().size() > 0)
            {
                dimRowCount += FixTemplateProcessHelper.getPropertyCount(areaSetting.getDimPropertys(),
                        areaSetting.getColdims());//列属性
                dimColCount += FixTemplateProcessHelper.getPropertyCount(areaSetting.getDimPropertys(),
                        areaSetting.getRowdims());//行属性
            }
            
            // With no start position the header offsets are counted from index 0.
            int dataRowStart = (startPoint == null ? 0 : startPoint.y) + dimRowCount;
            int dataColStart = (startPoint == null ? 0 : startPoint.x) + dimColCount; //去除维度和属性区域
            
            return new CellArea(dataRowStart, dataColStart, endPoint.y - dataRowStart + 1,
                    endPoint.x - dataColStart + 1);
        }
        
        return null;
    }
    
    /**
     * Sums the property list sizes of those given dimensions that have entries in the map, which
     * is how many extra header rows or columns the properties take. Example: dims [A,B] with two
     * properties on A and none on B give 2. A null or empty map gives 0; otherwise dims must be
     * non-null.
     */
    public static int getPropertyCount(Map<String, List<PropertyObj>> propertyMap, List<String> dims)
    {
        int count = 0;
        if (propertyMap == null || propertyMap.size() == 0)
        {
            return count;
        }
        
        for (String dim : dims)
        {
            if (propertyMap.get(dim) != null)
            {
                count += propertyMap.get(dim).size();
            }
        }
        return count;
    }
    
    /**
     * Returns one flag per header slot: false for each dimension, followed by one true per
     * property it has, so a true marks a property slot after its dimension. Example: dims [A,B]
     * with two properties on A give [false,true,true,false]. propertyMap must be non-null.
     */
    public static List<Boolean> getDimPropertyFlags(Map<String, List<PropertyObj>> propertyMap, List<String> dims)
    {
        List<Boolean> result = new ArrayList<>(16);
        for (String dim : dims)
        {
            result.add(false);
            if (propertyMap.get(dim) != null)
            {
                
                for (PropertyObj property : propertyMap.get(dim))
                {
                    result.add(true);
                }
                
            }
        }
        
        return result;
        
    }
    
    /**
     * Applies the style only to the data part of the area found for the selection, leaving header
     * and property cells alone, in one setCellStyle call. Does nothing for empty input or when no
     * area or data range is found.
     */
    public static void setStylesOnDataCellArea(String selectedArea, ITemplateModel templateModel,
            ISpreadContainer spreadContainer, CellStyleInfo cellStyleInfo)
    {
        if (StringUtils.isEmpty(selectedArea) || templateModel == null || spreadContainer == null)
        {
            return;
        }
        
        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting != null)
        {
            CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(selectedArea, templateModel);
            if (dataCellArea != null)
            {
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Lists.newArrayList(dataCellArea));
                areasStyle.setStyle(cellStyleInfo);
                spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
            }
        }
    }
    
    /**
     * Decodes a serialized spread stored in compressed form: the text after the six-character
     * "base64" prefix is Base64-decoded, GZIP-uncompressed and turned into a String with the
     * platform default charset. Null input and any text without that prefix give null, so plain
     * serials are not passed through. Invalid Base64 makes the JDK decoder throw
     * IllegalArgumentException.
     */
    public static String parseSpreadSerial(String spreadSerial)
    {
        if (spreadSerial != null)
        {
            //序列化压缩形式
            if (spreadSerial.startsWith("base64"))
            {
                return new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadSerial.substring(6))));
            }
        }
        
        return null;
    }
    
    /**
     * Left-aligned style for dimension header cells; float and fixed headers each get their own
     * fixed background color.
     */
    public static CellStyleInfo getDimensionCellStyleInfo(boolean isFloatCell)
    {
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setHa(HorizontalAlignEnum.LEFT);
        
        if (isFloatCell)
        {
            cellStyleInfo.setBkc("#DBE5F1");
        }
        else
        {
            cellStyleInfo.setBkc("#66CDAA");
        }
        
        return cellStyleInfo;
    }
    
    /**
     * Only sends a request: asks the container for the styles of the given ranges, tagged "0" and
     * "getFloatStyle"; nothing is returned to the caller here.
     */
    public static void getFloatCellStyleInfo(ISpreadContainer spreadContainer, List<Object> ranges)
    {
        spreadContainer.getRangeStyles(ranges, "0", "getFloatStyle");
    }
    
    /**
     * Reapplies saved float header styles to the area whose range string equals areaRangeForFloat;
     * only the first such area is handled. floatStyle maps cell position strings to maps with
     * optional backColor, borderColor and borderStyle, the last an Integer index into
     * BorderStyleEnum. Nothing is done when the range is empty or the style map is missing or
     * empty, and all collected styles go out in one setCellStyle call.
     */
    public static void updateFloatCellStyle(Map<String, Map<String, Object>> floatStyle,
            ITemplateModel templateModel,
            ISpreadContainer spreadContainer, String areaRangeForFloat)
    {
        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
        List<AreasStyle> areasStyles = new ArrayList<>(10);
        
        if (StringUtils.isEmpty(areaRangeForFloat) || floatStyle == null || floatStyle.size() == 0)
        {
            
            return;
        }
        
        for (IMultiAreaSetting areaSetting : areaSettings)
        {
            if (!areaRangeForFloat.equals(areaSetting.getAreaRange()))
            {
                continue;
            }
            String areaRange = areaSetting.getAreaRange();
            Point point = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange, areaSetting.getStartPosition());//数据区域起始
            // A missing start position ends the whole method, not just this area.
            if (point == null)
            {
                return;
            }
            List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();
            String[] split = areaRange.split(":");
            Point endPoint = ExcelUtils.pos2Point(split[1]);
            
            for (int i = 0; i < rowHeaders.size(); i++)
            {
                // Rows run from just below the column headers to the range's last row, as offsets
                // from the data start. Each style is read at column point.x - rowHeaders.size() +
                // i and written at column point.x + i of the same row, so it lands
                // rowHeaders.size() columns to the right of where it was read. Example: two row
                // headers and data start x=4 read columns 2 and 3 and write columns 4 and 5.
                for (int j = areaSetting.getColdims().size(); j <= endPoint.y - point.y; j++)
                {
                    String area = ExcelUtils.xy2Pos(point.x - rowHeaders.size() + i, point.y + j);
                    Map<String, Object> styleMap = floatStyle.get(area);
                    if (styleMap != null)
                    {
                        AreasStyle areasStyle = new AreasStyle();
                        areasStyle.setRange(
                                Collections.singletonList(new CellArea(point.y + j, point.x + i, 1, 1)));
                        
                        CellStyleInfo cellStyleInfo = new CellStyleInfo();
                        cellStyleInfo.setHa(HorizontalAlignEnum.LEFT);
                        
                        if (styleMap.get("backColor") != null)
                        {
                            cellStyleInfo.setBkc(String.valueOf(styleMap.get("backColor")));
                        }
                        if (styleMap.get("borderColor") != null)
                        {
                            cellStyleInfo.setBlc(
                                    Lists.newArrayList(String.valueOf(styleMap.get("borderColor"))));
                        }
                        if (styleMap.get("borderStyle") != null)
                        {
                            cellStyleInfo.setBls(
                                    Lists.newArrayList(BorderStyleEnum.getBorderStyleByIndex(((Integer) styleMap.get("borderStyle")).intValue()).getStyle()));
                        }
                        areasStyle.setStyle(cellStyleInfo);
                        areasStyles.add(areasStyle);
                    }
                }
            }
            
            if (CollectionUtils.isNotEmpty(areasStyles))
            {
                spreadContainer.setCellStyle(areasStyles);
            }
            break;
        }
        
    }
    
    /**
     * Font color style for hyperlink cells: isReset true gives the plain text color used when a
     * link is removed from a cell, false gives the link color.
     */
    public static CellStyleInfo getCellHyperLinkStyleInfo(boolean isReset)
    {
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        if (isReset)
        {
            cellStyleInfo.setFrc("#000000");
        }
        else
        {
            cellStyleInfo.setFrc("#0000FF");
        }
        
        return cellStyleInfo;
    }
    
    /**
     * Style for dimension property cells: centered text on a fixed background color, with the L
     * flag set.
     */
    public static CellStyleInfo getPropertyCellStyleInfo()
    {
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setHa(HorizontalAlignEnum.Center);
        cellStyleInfo.setBkc("#E6E6E6");
        cellStyleInfo.setL(true);
        
        return cellStyleInfo;
    }
    
    /**
     * 判断当前位置是否有浮动设置
     * @param row 行，绝对位置
     * @param col 列，绝对位置
     */
    public static boolean hasFloatSettingOnRowCol(int row, int col, List<IMultiAreaSetting> areaSettings)
    {
        IMultiAreaSetting multiAreaSetting = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col,
                areaSettings);
        if (multiAreaSetting != null
                && (multiAreaSetting.getFloatOnWhere() == 0 || multiAreaSetting.getFloatOnWhere() == 1))
        {
            Point relatedPoint = FixTemplateProcessHelper.absRelatedToAreaDataPoint(multiAreaSetting,
                    ExcelUtils.xy2Pos(col, row));
            
            if (relatedPoint != null)
            {
                for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos())
                {
                    if (multiAreaSetting.getFloatOnWhere() == 0 && (relatedPoint.y >= floatInfo.getRow_offset()
                            && relatedPoint.y <= floatInfo.getRowEnd_offset()))
                    {
                        return true;
                    }
                    else if (multiAreaSetting.getFloatOnWhere() == 1 && (relatedPoint.x >= floatInfo.getCol_offset()
                            && relatedPoint.x <= floatInfo.getColEnd_offset()))
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Uses the area's data start as the offset; if the area has no start position the second
     * overload gets null and an empty list comes back.
     */
    public static List<ECell> getRealECells(List<ECell> originCells, IMultiAreaSetting multiAreaSetting)
    {
        List<ECell> eCells = new ArrayList<>(16);
        if (originCells == null || originCells.size() == 0)
        {
            return eCells;
        }
        
        Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaSetting.getAreaRange(),
                multiAreaSetting.getStartPosition());//数据区域起始
        eCells = getRealECells(originCells, startPoint);
        
        return eCells;
    }
    
    /**
     * Makes new cells that copy each origin cell's value and user objects but sit at absolute
     * coordinates, the origin's sheet indexes plus the data start. Example: sheet cell row 2, col
     * 1 with start (x=3,y=4) becomes row 6, col 4. The origin cells keep their indexes; an empty
     * list is returned for no cells or a null start.
     */
    public static List<ECell> getRealECells(List<ECell> originCells, Point startPoint)
    {
        List<ECell> eCells = new ArrayList<>(16);
        if (originCells == null || originCells.size() == 0 || startPoint == null)
        {
            return eCells;
        }
        
        int startCol = startPoint.x;
        int startRow = startPoint.y;
        
        for (ECell cell : originCells)
        {
            ECell c = new ECell();
            c.setRowAndCol(cell.getRow() + startRow, cell.getCol() + startCol);
            c.setValue(cell.getValue());
            
            if (cell.hasUserObject())
            {
                cell.getUserObject().entrySet().forEach(e -> {
                    c.setUserObject(e.getKey(), e.getValue());
                });
            }
            
            eCells.add(c);
        }
        
        return eCells;
    }
    
    /**
     * 固定模板行列插入/删除
     *
     * @param spreadContainer 报表控件
     * @param indexes         坐标
     * @param isRow           行/列
     * @param isInsert        插入/删除
     * @param areaSettings    当前模板区域信息
     */
    public static Map<String, String> insertDelRowCol(ISpreadContainer spreadContainer, List<Integer> indexes,
            boolean isRow, boolean isInsert, List<IMultiAreaSetting> areaSettings, boolean needCheckTitle)
    {
        Map<String, String> originToAdjusted = new HashMap<>(16);
        // With no areas to keep in step, the change goes straight to the spread control and no
        // ranges move.
        if (areaSettings == null || areaSettings.size() <= 0 || indexes == null || indexes.size() <= 0)
        { //无区域或行（列）
            if (spreadContainer != null)
            {
                if (isInsert)
                {
                    spreadContainer.insertRowCol(isRow ? indexes : null, !isRow ? indexes : null, true);
                }
                else
                {
                    spreadContainer.deleteRowCol(isRow ? indexes : null, !isRow ? indexes : null);
                }
            }
            
            return originToAdjusted;
        }
        
        // selectedAreas holds areas the change falls inside, whose sheet and range are rewritten;
        // bottomAreas and rightAreas hold areas lying past the change on the row or column axis,
        // which only shift.
        Set<IMultiAreaSetting> selectedAreas = new HashSet<>(16);
        Set<IMultiAreaSetting> bottomAreas = new HashSet<>(16);
        Set<IMultiAreaSetting> rightAreas = new HashSet<>(16);
        
        //获取选中区间
        int maxSelectedIndex = indexes.get(0); //最大行，最下面的行
        int minSelectedIndex = indexes.get(0); //最小行，最上面的行
        for (Integer index : indexes)
        {
            if (index > maxSelectedIndex)
            {
                maxSelectedIndex = index;
            }
            else if (index < minSelectedIndex)
            {
                minSelectedIndex = index;
            }
        }
        
        for (IMultiAreaSetting areaSetting : areaSettings)
        {
            String[] areaStartEndPos = areaSetting.getAreaRange().split(":");
            Point areaStartPoint = ExcelUtils.pos2Point(areaStartEndPos[0]);
            Point areaEndPoint = ExcelUtils.pos2Point(areaStartEndPos[1]);
            //数据区域起始位置
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
                    areaSetting.getStartPosition());
            Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
            if (dataPoint != null)
            {
                // start..end is the header band along the changed axis: for rows, the
                // column-dimension and column-property rows from the data start down; for columns,
                // the row-dimension and row-property columns. Example: data start y=5 with two
                // column dimensions and one column property gives rows 5..7.
                int start = isRow ? dataPoint.y : dataPoint.x;
                int end = start + (isRow ? areaSetting.getColdims().size() - 1
                        : areaSetting.getRowdims().size() - 1);
                if (propertyMap != null)
                {
                    end += isRow ? FixTemplateProcessHelper.getPropertyCount(propertyMap,
                            areaSetting.getColdims()) : //列属性
                            FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims()); //行属性
                }
                if (isInsert)
                {
                    //在数据行或者维度场景插入则抛错
                    if (minSelectedIndex > (isRow ? areaStartPoint.y : areaStartPoint.x)
                            && minSelectedIndex <= end)
                    {
                        throw new KDBizException(ResManager.loadKDString(
                                "数据区域开始位置与实际数据起始位置之间不允许增删行列。",
                                "FixTemplateProcess_43",
                                "epm-eb-formplugin",
                                new Object[0]));
                    }
                    //插入首
                    if (isRow)
                    {
                        //找需要处理的行
                        if (minSelectedIndex > areaStartPoint.y && minSelectedIndex <= areaEndPoint.y)
                        {
                            //插入在area行开始后且在area行结束前
                            selectedAreas.add(areaSetting);
                        }
                        else if (minSelectedIndex <= areaStartPoint.y)
                        {
                            //区域位于插入点下方
                            bottomAreas.add(areaSetting);
                        }
                    }
                    else
                    {
                        // Columns follow the same rule as rows; an insert point past the area's
                        // last column puts the area in neither set, so it stays where it is.
                        if (minSelectedIndex > areaStartPoint.x && minSelectedIndex <= areaEndPoint.x)
                        {
                            //插入在area列开始后且在area列结束前
                            selectedAreas.add(areaSetting);
                        }
                        else if (minSelectedIndex <= areaStartPoint.x)
                        {
                            //区域位于插入点右侧
                            rightAreas.add(areaSetting);
                        }
                    }
                }
                else
                {
                    // Delete walks the indexes with an iterator so header-band indexes can be
                    // dropped from the shared list in place; areas handled later and the spread
                    // control then never see them. Other indexes put the area in selectedAreas
                    // when inside its range, or in bottomAreas or rightAreas when every index lies
                    // before the area's start. Example: header band 5..7 and delete [6,10] leaves
                    // [10] for the remaining areas and the control.
                    for (Iterator<Integer> it = indexes.iterator(); it.hasNext(); )
                    {
                        Integer index = it.next();
                        if (index != null
                                && (index < start || index > end))
                        {
                            //删除首
                            if (isRow)
                            {
                                //找需要处理的行
                                if (index >= areaStartPoint.y && index <= areaEndPoint.y)
                                {
                                    //删除位置在area行范围内
                                    selectedAreas.add(areaSetting);
                                }
                                else if (maxSelectedIndex < areaStartPoint.y)
                                {
                                    //删除位置都在区域上方
                                    bottomAreas.add(areaSetting);
                                }
                            }
                            else
                            {
                                //找需要处理的列
                                if (index >= areaStartPoint.x && index <= areaEndPoint.x)
                                {
                                    //删除位置在area列范围内
                                    selectedAreas.add(areaSetting);
                                }
                                else if (maxSelectedIndex < areaStartPoint.x)
                                {
                                    //删除位置都在区域左侧
                                    rightAreas.add(areaSetting);
                                }
                            }
                        }
                        else
                        {
                            it.remove();
                        }
                    }
                }
            }
        }
        
        // The condition reduces to !isRow, so dynamic titles are only checked for column inserts
        // and deletes. With needCheckTitle set, any selected area with titles makes the method ask
        // the client through the showConfirmDeleteTitle callback and return before any area or the
        // grid changes; without it the titles of all selected areas are cleared silently.
        if ((isInsert && !isRow) || (!isInsert && !isRow))
        {
            if (needCheckTitle)
            {
                if (checkConfirmDeleteTitle(selectedAreas))
                {
                    spreadContainer.callbackAction("showConfirmDeleteTitle");
                    return originToAdjusted;
                }
            }
            else
            {
                deleteDynamicTitle(selectedAreas);
            }
        }
        // The overload returns false only when it changed nothing, and then the outer areas must
        // not shift either; on true the grid has changed, so bottom and right areas move by the
        // number of indexes.
        if (!FixTemplateProcessHelper.insertDelRowCol(spreadContainer, selectedAreas, indexes,
                isInsert,
                isRow))
        {
            return originToAdjusted;
        }
        
        originToAdjusted.putAll(adjustAffectedAreas(bottomAreas, indexes, isInsert, isRow));
        originToAdjusted.putAll(adjustAffectedAreas(rightAreas, indexes, isInsert, isRow));
        
        return originToAdjusted;
    }
    
    /**
     * Empties each selected area's dynamic title list in place; every area must have a non-null
     * list.
     */
    public static void deleteDynamicTitle(Set<IMultiAreaSetting> selectedAreas)
    {
        for (IMultiAreaSetting selectedArea : selectedAreas)
        {
            selectedArea.getFixTemplateDynTitle().clear();
        }
    }
    
    /**
     * True as soon as one selected area has at least one dynamic title; an empty set gives false.
     */
    public static boolean checkConfirmDeleteTitle(Set<IMultiAreaSetting> selectedAreas)
    {
        for (IMultiAreaSetting areaSetting : selectedAreas)
        {
            List<FixTemplateDynTitle> fixTemplateDynTitles = areaSetting.getFixTemplateDynTitle();
            if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(fixTemplateDynTitles))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 固定模板行列插入/删除，仅处理选中区间互相重叠的坐标，不影响区间之间的行列数据
     *
     * @param areaSettings    需要处理的区间
     * @param indexes         选中坐标
     */
    public static boolean insertDelRowCol(ISpreadContainer spreadContainer,
            Set<IMultiAreaSetting> areaSettings, List<Integer> indexes, boolean isInsert,
            boolean isRow)
    {
        if (areaSettings == null || spreadContainer == null || indexes == null || indexes.isEmpty())
        {
            return false;
        }
        // An area that none of the indexes reach at or after its data start stops the whole
        // change, before any area's sheet or range is changed.
        for (IMultiAreaSetting areaSetting : areaSettings)
        {
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
                    areaSetting.getStartPosition());
            Point areaEndPoint = ExcelUtils.pos2Point(areaSetting.getAreaRange().split(":")[1]);
            if (startPoint != null && indexes.stream().noneMatch(index -> index != null
                    && index >= (isRow ? startPoint.y : startPoint.x)
                    && (isInsert || index <= (isRow ? areaEndPoint.y : areaEndPoint.x))))
            {
                return false;
            }
        }
        //后台模型处理
        Map<String, List<Integer>> areaInnerIndexMap = new HashMap<>(areaSettings.size());
        for (IMultiAreaSetting areaSetting : areaSettings)
        {
            List<Integer> innerIndexes = new LinkedList<>();
            String[] areaStartEndPos = areaSetting.getAreaRange().split(":");
            Point areaStartPoint = ExcelUtils.pos2Point(areaStartEndPos[0]); //area起始位置
            Point areaEndPoint = ExcelUtils.pos2Point(areaStartEndPos[1]); //area结束位置
            int areaEndX = areaEndPoint.x;
            int areaEndY = areaEndPoint.y;
            // minIndex starts at the area's absolute end coordinate and is lowered to any smaller
            // offset; it is where inserted rows or columns go and where float ranges are adjusted.
            int minIndex = isRow ? areaEndY : areaEndX; //设置最大值，待调整成最小值
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
                    areaSetting.getStartPosition());
            if (startPoint == null)
            {
                continue;
            }
            // realDataStart is the first absolute data cell past all dimension headers and
            // properties; it is used only for the keep-one-line check below.
            Point realDataStart = new Point(startPoint.x + areaSetting.getRowdims().size(),
                    startPoint.y + areaSetting.getColdims().size());
            //行列属性
            Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
            if (propertyMap != null && propertyMap.size() > 0)
            {
                realDataStart = new Point(realDataStart.x + FixTemplateProcessHelper.getPropertyCount(propertyMap,
                        areaSetting.getRowdims()),
                        realDataStart.y + FixTemplateProcessHelper.getPropertyCount(propertyMap,
                                areaSetting.getColdims()));
            }
            for (Integer index : indexes)
            {
                // Offsets are taken from the data start, so header rows count from 0. Deletes skip
                // indexes past the range end, and indexes before the data start are dropped.
                // Example: data start y=5, range end y=12, delete [6,8,14] gives offsets [1,3] and
                // minIndex 1.
                if (index == null || (!isInsert && index > (isRow ? areaEndY : areaEndX)))
                {
                    continue;
                }
                int rowColIndex = isRow ? (index - startPoint.y) : (index - startPoint.x);
                if (rowColIndex >= 0)
                {
                    if (rowColIndex <= minIndex)
                    {
                        minIndex = rowColIndex;
                    }
                    innerIndexes.add(rowColIndex);
                }
            }

            // The pre-check above guarantees at least one offset for any area with a data start,
            // so this list is not empty here.
            if (innerIndexes.isEmpty())
            {
                return false;
            }
            //删除后至少保留一行（列）数据单元格
            if (!isInsert && (isRow ? areaEndY - innerIndexes.size() < realDataStart.y
                    : areaEndX - innerIndexes.size() < realDataStart.x))
            {
                throw new KDBizException(ResManager.loadKDString("请保留至少一行列数据单元格。",
                        "FixTemplateProcess_44",
                        "epm-eb-formplugin",
                        new Object[0]));
            }
            // copyBefore is set only when the insert offset lies strictly inside a float range,
            // not on its first or last row, and is handed to insertRow. Float offsets are moved
            // before the sheet changes and only for row changes on row-floating areas; column
            // changes never touch float infos.
            boolean copyBefore = false;
            if (isRow && areaSetting.getFloatOnWhere() == 0 && areaSetting.getFloatInfos() != null)
            {
                for (MultiAreaSetting.FloatInfo floatInfo : areaSetting.getFloatInfos())
                {
                    if (floatInfo.getRow_offset() < minIndex
                            && floatInfo.getRowEnd_offset() > minIndex)
                    {
                        //插入点位于浮动区间内部时按上一行复制
                        copyBefore = true;
                    }
                }
                //调整行区域的后端模型浮动区间信息
                adjustFloatInfos(minIndex, innerIndexes.size(), isInsert, areaSetting.getFloatInfos());
            }

            // 调整后端模板映射关系
            ISheet sheet = areaSetting.getAreaSheet(); //需要处理的Sheet
            // Each insert goes at minIndex, so n inserts stack n new lines there whatever the
            // other selected offsets were; each delete removes at its own offset in list order.
            // The end coordinate moves by one per offset.
            for (Integer index : innerIndexes)
            {
                if (index == null)
                {
                    continue;
                }

                if (isRow)
                {
                    if (isInsert)
                    {
                        sheet.insertRow(minIndex, copyBefore);
                        areaEndY++;
                    }
                    else
                    {
                        sheet.delRow(index);
                        areaEndY--;
                    }
                }
                else
                {
                    if (isInsert)
                    {
                        sheet.insertColumn(minIndex, false);
                        areaEndX++;
                    }
                    else
                    {
                        sheet.delColumn(index);
                        areaEndX--;
                    }
                }
            }
            //重设区域
            areaSetting.setAreaRange(
                    new RangeModel(areaStartPoint.x, areaEndX, areaStartPoint.y, areaEndY).toString());
            // Example: a delete that covered the area's only float range leaves an empty list
            // here, and the area then stops floating.
            if (areaSetting.getFloatOnWhere() == 0 && (areaSetting.getFloatInfos() == null
                    || areaSetting.getFloatInfos().isEmpty()))
            {
                //无浮动设置
                areaSetting.setFloatOnWhere(-1);
            }
            areaInnerIndexMap.put(areaSetting.getAreaRange(), innerIndexes);
        }

        //前端界面处理
        if (spreadContainer != null)
        {
            // The grid gets the whole index list, including indexes outside these areas, while the
            // areas above got only their own offsets.
            if (isInsert)
            {
                spreadContainer.insertRowCol(isRow ? indexes : null, !isRow ? indexes : null, true);
            }
            else
            {
                spreadContainer.deleteRowCol(isRow ? indexes : null, !isRow ? indexes : null);
            }
            //超链接处理 插入删除行需要考虑超链接
            if (areaInnerIndexMap.size() > 0)
            {
                List<AreasStyle> resetCell = new ArrayList<>(16);
                List<ECell> eCells = new ArrayList<>(16);
                // Areas without hyperlinks, or without offsets recorded under their adjusted
                // range, are skipped.
                for (IMultiAreaSetting areaSetting : areaSettings)
                {
                    List<CellHyperLinkPOJO> deleteCell = new ArrayList<>(16);
                    List<CellHyperLinkPOJO> updateCell = new ArrayList<>(16);
                    Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaSetting.getCellHyperLinkMap();
                    if (cellHyperLinkMap == null || cellHyperLinkMap.size() == 0)
                    {
                        continue;
                    }
                    List<Integer> integers = areaInnerIndexMap.get(areaSetting.getAreaRange());
                    if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(integers))
                    {
                        continue;
                    }
                    // Hyperlink r and c are offsets from the data start, so the absolute position
                    // is r plus data start y and c plus data start x; min and max span the whole
                    // selection, not only this area's part.
                    Integer max = Collections.max(indexes);
                    Integer min = Collections.min(indexes);
                    Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
                    ISheet areaSheet = areaSetting.getAreaSheet();
                    Point absolutePosPoint = getAbsolutePosPoint(areaSetting.getAreaRange(),
                            areaSetting.getStartPosition());
                    if (absolutePosPoint == null)
                    {
                        continue;
                    }
                    if (isInsert)
                    {
                        for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet())
                        {
                            Set<CellHyperLinkPOJO> value = entry.getValue();
                            if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(value))
                            {
                                for (CellHyperLinkPOJO cellHyperLinkPOJO : value)
                                {
                                    if (isRow)
                                    {
                                        // On insert every link at or after the first inserted line
                                        // moves down by the count. Links on the inserted lines
                                        // themselves also get the plain font style and have their
                                        // sheet cell's value and templateId cleared, queued for
                                        // the client. Example: data start y=5, two rows inserted
                                        // at row 7: a link at r=2 (row 7) is reset and moved to
                                        // r=4, one at r=1 (row 6) stays.
                                        if (cellHyperLinkPOJO.getR() + absolutePosPoint.y >= min)
                                        {
                                            if (cellHyperLinkPOJO.getR() + absolutePosPoint.y < min
                                                    + indexes.size())
                                            {
                                                AreasStyle areasStyle = new AreasStyle();
                                                areasStyle.setRange(Collections.singletonList(
                                                        new CellArea(
                                                                cellHyperLinkPOJO.getR() + absolutePosPoint.y,
                                                                cellHyperLinkPOJO.getC() + absolutePosPoint.x,
                                                                1, 1)));
                                                areasStyle.setStyle(
                                                        getCellHyperLinkStyleInfo(true));//恢复默认颜色
                                                resetCell.add(areasStyle);
                                                if (areaSheet != null)
                                                {
                                                    ECell eCellNotAdd = areaSheet.getECellNotAdd(
                                                            cellHyperLinkPOJO.getR(),
                                                            cellHyperLinkPOJO.getC());
                                                    if (eCellNotAdd != null)
                                                    {
                                                        eCellNotAdd.setValue(null);
                                                        eCellNotAdd.removeUserObject("templateId");
                                                        eCells.addAll(getRealECells(Collections.singletonList(eCellNotAdd), absolutePosPoint));
                                                    }
                                                }
                                            }
                                            // Replaced links are collected and swapped in after
                                            // the loop, since changing the set while iterating
                                            // over it would make the iterator fail.
                                            deleteCell.add(cellHyperLinkPOJO);
                                            CellHyperLinkPOJO cellHyperLinkPOJO1 = new CellHyperLinkPOJO(
                                                    cellHyperLinkPOJO.getR() + indexes.size(),
                                                    cellHyperLinkPOJO.getC());
                                            updateCell.add(cellHyperLinkPOJO1);
                                        }
                                    }
                                    else
                                    {
                                        // Column inserts apply the same rule along c and the data
                                        // start x.
                                        if (cellHyperLinkPOJO.getC() + absolutePosPoint.x >= min)
                                        {
                                            if (cellHyperLinkPOJO.getC() + absolutePosPoint.x < min
                                                    + indexes.size())
                                            {
                                                AreasStyle areasStyle = new AreasStyle();
                                                areasStyle.setRange(Collections.singletonList(
                                                        new CellArea(
                                                                cellHyperLinkPOJO.getR() + absolutePosPoint.y,
                                                                cellHyperLinkPOJO.getC() + absolutePosPoint.x,
                                                                1, 1)));
                                                areasStyle.setStyle(
                                                        getCellHyperLinkStyleInfo(true));//恢复默认颜色
                                                resetCell.add(areasStyle);
                                                if (areaSheet != null)
                                                {
                                                    ECell eCellNotAdd = areaSheet.getECellNotAdd(
                                                            cellHyperLinkPOJO.getR(),
                                                            cellHyperLinkPOJO.getC());
                                                    if (eCellNotAdd != null)
                                                    {
                                                        eCellNotAdd.setValue(null);
                                                        eCellNotAdd.removeUserObject("templateId");
                                                        eCells.addAll(getRealECells(Collections.singletonList(eCellNotAdd), absolutePosPoint));
                                                    }
                                                }
                                            }
                                            deleteCell.add(cellHyperLinkPOJO);
                                            CellHyperLinkPOJO cellHyperLinkPOJO1 = new CellHyperLinkPOJO(
                                                    cellHyperLinkPOJO.getR(),
                                                    cellHyperLinkPOJO.getC() + indexes.size());
                                            updateCell.add(cellHyperLinkPOJO1);
                                        }
                                    }
                                }
                            }
                            // deleteCell and updateCell are created once per area and emptied
                            // after each map entry, so each entry only gets its own changes.
                            value.removeAll(deleteCell);
                            value.addAll(updateCell);
                            deleteCell.clear();
                            updateCell.clear();
                        }
                    }
                    else
                    {
                        for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet())
                        {
                            Set<CellHyperLinkPOJO> value = entry.getValue();
                            if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(value))
                            {
                                for (CellHyperLinkPOJO cellHyperLinkPOJO : value)
                                {
                                    if (isRow)
                                    {
                                        // On delete, links from the first to the last selected
                                        // line inclusive are dropped even if some lines between
                                        // were not selected, and links past the last one move back
                                        // by the count. Example: data start y=5, delete rows 7 and
                                        // 8: links at r=2 and r=3 go, a link at r=5 becomes r=3.
                                        if (cellHyperLinkPOJO.getR() + absolutePosPoint.y >= min
                                                && cellHyperLinkPOJO.getR() + absolutePosPoint.y <= max)
                                        {
                                            deleteCell.add(cellHyperLinkPOJO);
                                        }
                                        else if (cellHyperLinkPOJO.getR() + absolutePosPoint.y > max)
                                        {
                                            CellHyperLinkPOJO cellHyperLinkPOJO1 = new CellHyperLinkPOJO(
                                                    cellHyperLinkPOJO.getR() - indexes.size(),
                                                    cellHyperLinkPOJO.getC());
                                            updateCell.add(cellHyperLinkPOJO1);
                                            deleteCell.add(cellHyperLinkPOJO);
                                        }
                                    }
                                    else
                                    {
                                        if (cellHyperLinkPOJO.getC() + absolutePosPoint.x >= min
                                                && cellHyperLinkPOJO.getC() + absolutePosPoint.x <= max)
                                        {
                                            deleteCell.add(cellHyperLinkPOJO);
                                        }
                                        else if (cellHyperLinkPOJO.getC() + absolutePosPoint.x > max)
                                        {
                                            CellHyperLinkPOJO cellHyperLinkPOJO1 = new CellHyperLinkPOJO(
                                                    cellHyperLinkPOJO.getR(),
                                                    cellHyperLinkPOJO.getC() - indexes.size());
                                            updateCell.add(cellHyperLinkPOJO1);
                                            deleteCell.add(cellHyperLinkPOJO);
                                        }
                                    }
                                }
                                value.removeAll(deleteCell);
                                value.addAll(updateCell);
                                deleteCell.clear();
                                updateCell.clear();
                            }
                        }
                    }
                }
                // Reset styles and cleared cells from every area go out in one call each, after
                // the grid change above.
                if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(resetCell))
                {
                    //重置超链接样式
                    spreadContainer.setCellStyle(resetCell);
                }
                if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(eCells))
                {
                    //重置超链接
                    spreadContainer.updateCellValue2(eCells);
                }
            }
        }

        return true;
    }
    
    /**
     * Offsets here are relative to the data start, as minIndex is. On insert a float range wholly
     * after the insert point moves down by count, one containing it, ends included, grows by
     * count, and one before it is unchanged. Example: float 4..7 with two lines inserted at 2
     * gives 6..9, at 4 or 7 gives 4..9. Delete treats the removed lines as the single block
     * startIndex..startIndex+count-1.
     */
    private static void adjustFloatInfos(int startIndex, int count, boolean isInsert,
            List<MultiAreaSetting.FloatInfo> floatInfos)
    {
        if (floatInfos != null)
        {
            for (Iterator<MultiAreaSetting.FloatInfo> iterator = floatInfos.iterator(); iterator.hasNext(); )
            {
                MultiAreaSetting.FloatInfo floatInfo = iterator.next();
                
                if (isInsert)
                {
                    if (startIndex < floatInfo.getRow_offset())
                    {
                        //插入在浮动的上面
                        floatInfo.setRow_offset(floatInfo.getRow_offset() + count);
                        floatInfo.setRowEnd_offset(floatInfo.getRowEnd_offset() + count);
                    }
                    else if (startIndex >= floatInfo.getRow_offset()
                            && startIndex <= floatInfo.getRowEnd_offset())
                    {
                        //插入点在浮动区间内(包含区间头部)，则扩展区间结束点
                        floatInfo.setRowEnd_offset(floatInfo.getRowEnd_offset() + count);
                    }
                }
                else
                {
                    if (!isInsert)
                    {
                        // Example with float 4..7: deleting 3..8 removes it, 5..6 makes it 4..5,
                        // 5..9 makes it 4..4, 1..2 moves it to 2..5, 9..10 leaves it; 3..5 or 4..5
                        // throws, because they take its first row without covering the whole
                        // range.
                        int endIndex = startIndex + count - 1;
                        if (startIndex <= floatInfo.getRow_offset()
                                && endIndex >= floatInfo.getRowEnd_offset())
                        {
                            //删除区间覆盖整个浮动区间则删除浮动区间
                            iterator.remove();
                        }
                        else if (startIndex > floatInfo.getRow_offset()
                                && startIndex <= floatInfo.getRowEnd_offset())
                        {
                            //删除开始点位在(浮动起始点+1, 浮动区间结束点)内则调整结束点
                            floatInfo.setRowEnd_offset(
                                    endIndex > floatInfo.getRowEnd_offset() ? startIndex - 1
                                            : floatInfo.getRowEnd_offset() - count);
                        }
                        else if (startIndex < floatInfo.getRow_offset()
                                && endIndex < floatInfo.getRow_offset())
                        {
                            //删除区间全部在浮动行上面
                            floatInfo.setRow_offset(floatInfo.getRow_offset() - count);
                            floatInfo.setRowEnd_offset(floatInfo.getRowEnd_offset() - count);
                        }
                        else if (startIndex > floatInfo.getRowEnd_offset())
                        {
                            //删除区间完全位于浮动区间下方，不作处理
                        }
                        else
                        {
                            //删除区间包含浮动起始行但未覆盖整个浮动区间，不能删除
                            throw new KDBizException(
                                    ResManager.loadKDString("浮动起始位置单元格不允许删除。",
                                            "FixTemplateProcess_45",
                                            "epm-eb-formplugin",
                                            new Object[0]));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 插入删除行列时，同步调整受影响区域（下方或右侧）的位置
     */
    public static Map<String, String> adjustAffectedAreas(Set<IMultiAreaSetting> areaSettings,
            List<Integer> indexes,
            boolean isInsert, boolean isRow)
    {
        Map<String, String> originToAdjusted = new HashMap<>(16);
        if (areaSettings == null)
        {
            return originToAdjusted;
        }
        
        int size = isInsert ? indexes.size() : -indexes.size();
        for (IMultiAreaSetting areaSetting : areaSettings)
        {
            String[] areaStartEndPos = areaSetting.getAreaRange().split(":");
            Point areaStartPoint = ExcelUtils.pos2Point(areaStartEndPos[0]); //area起始位置
            Point areaEndPoint = ExcelUtils.pos2Point(areaStartEndPos[1]); //area结束位置
            if (isRow)
            {
                int adjustedStartY = areaStartPoint.y + size;
                int adjustedEndY = areaEndPoint.y + size;
                RangeModel rangeModel = new RangeModel(areaStartPoint.x, areaEndPoint.x, adjustedStartY,
                        adjustedEndY);
                originToAdjusted.put(areaSetting.getAreaRange(), rangeModel.toString());
                areaSetting.setAreaRange(rangeModel.toString());
            }
            else
            {
                int adjustedStartX = areaStartPoint.x + size;
                int adjustedEndX = areaEndPoint.x + size;
                RangeModel rangeModel = new RangeModel(adjustedStartX, adjustedEndX, areaStartPoint.y,
                        areaEndPoint.y);
                originToAdjusted.put(areaSetting.getAreaRange(), rangeModel.toString());
                areaSetting.setAreaRange(rangeModel.toString());
            }
        }
        
        return originToAdjusted;
    }
    
    /**
     * 从spreadjson中获取数据
     */
    public static List<JSONObject> getDataTableFromSpreadjson(JSONObject spreadJson)
    {
        List<JSONObject> dataTables = new ArrayList<>(10);
        if (spreadJson != null)
        {
            JSONObject sheets = (JSONObject) spreadJson.get("sheets");
            for (Map.Entry<String, Object> entry : sheets.entrySet())
            {
                JSONObject sheet = (JSONObject) entry.getValue();
                JSONObject data = (JSONObject) sheet.get("data");
                dataTables.add((JSONObject) data.get("dataTable"));
            }
        }
        
        return dataTables;
    }
    
    /**
     * 设置浮动的列是否锁定
     *
     * @param templateModel 后端模型
     * @param spreadJson    前端模型
     */
    public static void setFloatLockInfo(ITemplateModel templateModel, JSONObject spreadJson)
    {
        if (templateModel instanceof FixTemplateModel)
        {
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
            List<JSONObject> dataTables = null;
            for (IMultiAreaSetting areaSetting : fixTemplateModel.getAreaRanges())
            {
                if (areaSetting.getFloatOnWhere() != 0 || areaSetting.getFloatInfos() == null)
                {
                    continue;
                }
                if (dataTables == null)
                {
                    dataTables = getDataTableFromSpreadjson(spreadJson);
                }
                // Only the first sheet's table is read, whatever the number of sheets.
                if (dataTables.size() > 0)
                {
                    CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(
                            areaSetting.getAreaRange(),
                            templateModel);
                    Point abs_dataStart = FixTemplateProcessHelper.getAbsolutePosPoint(
                            areaSetting.getAreaRange(), areaSetting.getStartPosition());//数据区域起始
                    if (dataCellArea != null && abs_dataStart != null)
                    {
                        JSONObject dataTable = dataTables.get(0);
                        
                        for (MultiAreaSetting.FloatInfo floatInfo : areaSetting.getFloatInfos())
                        {
                            floatInfo.setLockCols(null);
                            // The data table is keyed by row index and then column index, both as
                            // strings; a missing row leaves that float with no locks.
                            JSONObject jsonRow = dataTable.getJSONObject(
                                    String.valueOf(abs_dataStart.y + floatInfo.getRow_offset()));
                            if (jsonRow == null)
                            {
                                continue;
                            }
                            
                            for (int i = 0; i < dataCellArea.getCc(); i++)
                            {
                                JSONObject jsonCell = jsonRow.getJSONObject(String.valueOf(dataCellArea.getC() + i));
                                if (jsonCell != null && jsonCell.getJSONObject("style") != null
                                        && Boolean.TRUE.equals(jsonCell.getJSONObject("style").getBoolean("locked")))
                                {
                                    Set<Integer> lockCols = floatInfo.getLockCols();
                                    if (lockCols == null)
                                    {
                                        lockCols = new HashSet<>(16);
                                        floatInfo.setLockCols(lockCols);
                                    }
                                    
                                    lockCols.add(i);
                                }
                            }
                            
                        }
                    }
                }
                
            }
        }
    }
    
    /**
     * View keys have the form dimension number, underscore, area start reference; this returns the
     * part after the first underscore up to any second one, or null for keys without an
     * underscore.
     */
    public static String getAreaIndexFromViewKey(String viewKey)
    {
        if (isAreaViewKey(viewKey))
        {
            return viewKey.split("_")[1];
        }
        
        return null;
    }
    
    /**
     * Only the presence of an underscore marks a view key as tied to an area.
     */
    public static boolean isAreaViewKey(String viewKey)
    {
        return viewKey != null && viewKey.contains("_");
    }
    
    /**
     * 删除已经不存在的视图信息
     *
     * @param templateModel 后端模型
     */
    public static boolean removeInvalidDimensionViews(ITemplateModel templateModel)
    {
        
        if (templateModel instanceof FixTemplateModel)
        {
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
            Map<String, Long> dimensionViews = fixTemplateModel.getDimemsionViews();
            if (dimensionViews == null || dimensionViews.size() <= 0)
            {
                return false;
            }
            
            Set<String> areaIndexes = fixTemplateModel.getAreaRanges().stream()
                    .map(areaSetting -> areaSetting.getAreaRange().split(":")[0]).collect(Collectors.toSet());
            // Removal waits until all keys are chosen, since removing during the entry loop would
            // break the iteration.
            Set<String> invalidKeys = new HashSet<>(16);
            if (areaIndexes.isEmpty())
            {
                invalidKeys = dimensionViews.keySet().stream().filter(e -> e.contains("_"))
                        .collect(Collectors.toSet());
            }
            else
            {
                for (Map.Entry<String, Long> entry : dimensionViews.entrySet())
                {
                    String viewKey = entry.getKey();
                    String areaIndex = getAreaIndexFromViewKey(viewKey);
                    if (areaIndex != null && !areaIndexes.contains(areaIndex))
                    {
                        invalidKeys.add(viewKey);
                    }
                }
            }
            
            for (String key : invalidKeys)
            {
                dimensionViews.remove(key);
            }
            
            return invalidKeys.size() > 0;
        }
        
        return false;
    }
    
    /**
     * 修复可能存在错乱的切片信息。
     */
    public static Map<String, String> updateView(ITemplateModel templateModel, final IModelCacheHelper modelCacheHelper,
            boolean isUpdate)
    {
        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();
        Map<String, String> errmessage = new HashMap<>(16);
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges())
        {
            List<String> errorDim = new ArrayList<>(16);
            // 行列维度切片为空, 修复切片信息.
            errorDim.addAll(handelEmptyColViewId(templateModel, modelCacheHelper, areaRange, isUpdate));
            errorDim.addAll(handleEmptyViewIdRow(templateModel, modelCacheHelper, areaRange, isUpdate));
            
            List<IViewPointDimensionEntry> areaViewpointmembentry = areaRange.getAreaViewpointmembentry();
            for (IViewPointDimensionEntry entry : areaViewpointmembentry)
            {
                if (View.NoViewDimNums.contains(entry.getDimension().getNumber()))
                {
                    continue;
                }
                if (dimemsionViews != null && dimemsionViews.containsKey(entry.getDimension().getNumber() + "_"
                        + areaRange.getAreaRangeStart()) && !isUpdate)
                {
                    continue;
                }
                // 获取当前的切片ID
                Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews,
                        entry.getDimension().getNumber(), areaRange.getAreaRangeStart());
                
                Member memberByAnyView = modelCacheHelper.getMemberByAnyView(entry.getDimension().getNumber(),
                        entry.getMember().getNumber());
                if (memberByAnyView != null)
                {
                    Dimension dimension = modelCacheHelper.getDimension(entry.getDimension().getNumber());
                    Long viewGroupByBusModelAndDimNumber = modelCacheHelper.getViewGroupByBusModelAndDimNumber(
                            bizModel, dimension.getNumber());
                    
                    Long search = DimensionViewServiceHelper.queryViewIdByMemberId(modelId, bizModel,
                            dimension.getId(), viewGroupByBusModelAndDimNumber, Collections.singleton(memberByAnyView.getId()),
                            viewId);
                    if (IDUtils.isNotNull(search))
                    {
                        viewId = search;
                    }
                }
                
                // A null id after both lookups records the dimension as an error for this area
                // instead of writing an entry.
                if (IDUtils.isNotNull(viewId))
                {
                    dimemsionViews.put(entry.getDimension().getNumber() + "_" + areaRange.getAreaRangeStart(),
                            viewId);
                }
                else
                {
                    Dimension dimension = modelCacheHelper.getDimension(entry.getDimension().getNumber());
                    if (dimension != null)
                    {
                        errorDim.add(dimension.getName());
                    }
                    
                }
            }
            
            if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(errorDim))
            {
                errmessage.put(areaRange.getAreaRange(), String.join(",", errorDim));
            }
        }
        return errmessage;
    }
    
    /**
     * Column dimension k is the k-th header and its members sit in sheet row k-1, so the counter
     * is raised before any skip to keep that pairing. Member ids from that row's "number" user
     * objects choose a view containing them; a dimension is reported only when members were found
     * but no view id came out. Property headers and dimensions without views are skipped.
     */
    public static List<String> handelEmptyColViewId(ITemplateModel templateModel,
            final IModelCacheHelper modelCacheHelper,
            IMultiAreaSetting areaRange, boolean isUpdate)
    {
        List<IHeaderInfo> colHeaders = areaRange.getColHeaders();
        int index = 0;
        List<String> errorViewDimemsionView = new ArrayList<>(16);
        for (IHeaderInfo headerInfo : colHeaders)
        {
            index++;
            String coldim = headerInfo.getNumber();
            if (View.NoViewDimNums.contains(coldim))
            {
                continue;
            }
            
            String type = headerInfo.getType();
            if ("Property".equals(type))
            {
                continue;
            }
            if (templateModel.getDimemsionViews() != null && templateModel.getDimemsionViews().containsKey(
                    coldim + "_" + areaRange.getAreaRangeStart()) && !isUpdate)
            {
                continue;
            }
            Dimension dimension = modelCacheHelper.getDimension(coldim);
            
            Set<Long> set = new HashSet<>(16);
            Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), coldim,
                    areaRange.getAreaRangeStart());
            // Scans the whole row across the sheet's real width; empty cells and cells without a
            // member number add nothing.
            int realMaxCols = areaRange.getAreaSheet().getRealMaxCols();
            for (int i = 0; i < realMaxCols; i++)
            {
                ECell eCellNotAdd = areaRange.getAreaSheet().getECellNotAdd(index - 1, i);
                if (eCellNotAdd == null || eCellNotAdd.getValue() == null)
                {
                    continue;
                }
                
                String number = (String) eCellNotAdd.getUserObject("number");
                if (StringUtils.isNotEmpty(number))
                {
                    Member memberByAnyView = modelCacheHelper.getMemberByAnyView(dimension.getNumber(), number);
                    if (memberByAnyView != null)
                    {
                        set.add(memberByAnyView.getId());
                        
                    }
                }
            }
            
            if (CollectionUtils.isNotEmpty(set))
            {
                Long viewGroupByBusModelAndDimNumber = modelCacheHelper.getViewGroupByBusModelAndDimNumber(
                        templateModel.getTemplateBaseInfo().getBizModel(), dimension.getNumber());
                
                Long search = DimensionViewServiceHelper
                        .queryViewIdByMemberId(templateModel.getTemplateBaseInfo().getModelID(),
                                templateModel.getTemplateBaseInfo().getBizModel(),
                                dimension.getId(), viewGroupByBusModelAndDimNumber, set,
                                viewId);
                if (IDUtils.isNotNull(search))
                {
                    viewId = search;
                }
                
            }
            
            if (IDUtils.isNotNull(viewId))
            {
                templateModel.getDimemsionViews().put(coldim + "_" + areaRange.getAreaRangeStart(), viewId);
            }
            else
            {
                if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(set))
                {
                    errorViewDimemsionView.add(dimension.getName());
                }
            }
        }
        return errorViewDimemsionView;
    }
    
    /**
     * Row dimension k sits in sheet column k-1; member ids come from the area's float partitions
     * for that dimension and from the fixed cells in that column, and then choose the view the
     * same way as for column headers.
     */
    public static List<String> handleEmptyViewIdRow(ITemplateModel templateModel,
            final IModelCacheHelper modelCacheHelper,
            IMultiAreaSetting areaRange, boolean isUpdate)
    {
        List<IHeaderInfo> rowHeaders = areaRange.getRowHeaders();
        int index = 0;
        List<String> errorViewDimemsionView = new ArrayList<>(16);
        for (IHeaderInfo headerInfo : rowHeaders)
        {
            index++;
            String rowdim = headerInfo.getNumber();
            if (View.NoViewDimNums.contains(rowdim))
            {
                continue;
            }
            
            String type = headerInfo.getType();
            if ("Property".equals(type))
            {
                continue;
            }
            if (templateModel.getDimemsionViews() != null && templateModel.getDimemsionViews().containsKey(
                    rowdim + "_" + areaRange.getAreaRangeStart()) && !isUpdate)
            {
                continue;
            }
            
            Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), rowdim,
                    areaRange.getAreaRangeStart());
            
            List<MultiAreaSetting.FloatInfo> floatInfos = areaRange.getFloatInfos();
            Set<Long> set = new HashSet<>(16);
            Dimension dimension = modelCacheHelper.getDimension(rowdim);

            getFloatMemberId(rowdim, floatInfos, set, modelCacheHelper);
            
            getFixMemberId(areaRange, index, set, dimension, modelCacheHelper);
            
            if (CollectionUtils.isNotEmpty(set))
            {
                Long viewGroupByBusModelAndDimNumber = modelCacheHelper.getViewGroupByBusModelAndDimNumber(
                        templateModel.getTemplateBaseInfo().getBizModel(), rowdim);
                
                Long search = DimensionViewServiceHelper
                        .queryViewIdByMemberId(templateModel.getTemplateBaseInfo().getModelID(),
                                templateModel.getTemplateBaseInfo().getBizModel(),
                                dimension.getId(), viewGroupByBusModelAndDimNumber, set,
                                viewId);
                if (IDUtils.isNotNull(search))
                {
                    viewId = search;
                }
            }
            
            if (IDUtils.isNotNull(viewId))
            {
                templateModel.getDimemsionViews().put(rowdim + "_" + areaRange.getAreaRangeStart(), viewId);
            }
            else
            {
                if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(set))
                {
                    errorViewDimemsionView.add(dimension.getName());
                }
            }
        }
        return errorViewDimemsionView;
    }
    
    /**
     * Collects ids of members named by the "number" user object in sheet column index-1 over the
     * sheet's real rows, adding them to set; index is 1-based.
     */
    public static void getFixMemberId(IMultiAreaSetting areaRange, int index, Set<Long> set,
            Dimension dimension,
            IModelCacheHelper modelCacheHelper)
    {
        int realMaxRows = areaRange.getAreaSheet().getRealMaxRows();
        for (int i = 0; i < realMaxRows; i++)
        {
            ECell eCell = areaRange.getAreaSheet().getECell(i, index - 1);
            if (eCell == null || eCell.getValue() == null)
            {
                continue;
            }
            String number = (String) eCell.getUserObject("number");
            if (StringUtils.isNotEmpty(number))
            {
                Member memberByAnyView = modelCacheHelper.getMemberByAnyView(dimension.getNumber(), number);
                if (memberByAnyView != null)
                {
                    set.add(memberByAnyView.getId());
                }
            }
        }
    }
    
    /**
     * Adds ids of members listed for rowdim in each float's partition; only members whose type is
     * the Member category or empty count, other types are skipped, and numbers the model cannot
     * find add nothing. Every float must have a partition.
     */
    public static void getFloatMemberId(String rowdim, List<MultiAreaSetting.FloatInfo> floatInfos, Set<Long> set,
            IModelCacheHelper modelCacheHelper)
    {
        if (CollectionUtils.isNotEmpty(floatInfos))
        {
            for (MultiAreaSetting.FloatInfo floatInfo : floatInfos)
            {
                List<IRowColDimensionEntry> rowColDimensionEntries = floatInfo.getPartition().getRowColDimensionEntries();
                for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries)
                {
                    if (rowdim.equals(rowColDimensionEntry.getDimension().getNumber()))
                    {
                        List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                        for (IDimensionMember member : members)
                        {
                            if (RangeF7PropertyCataEnum.Member.getIndex().equals(member.getType())
                                    || StringUtils.isEmpty(member.getType()))
                            {
                                Member memberByAnyView = modelCacheHelper.getMemberByAnyView(
                                        rowColDimensionEntry.getDimension().getNumber(), member.getNumber());
                                if (memberByAnyView != null)
                                {
                                    set.add(memberByAnyView.getId());
                                }
                            }
                        }
                        
                    }
                }
                
            }
        }
    }
    
    /**
     * Rekeys area-tied view entries after areas moved: old and new range starts come from
     * originToAdjustedRanges, and each "dim_start" key whose start moved is rewritten to the new
     * start with the same id. Other keys are copied unchanged. Example: a range moved from S1:E1
     * to S2:E2 turns key "D_S1" into "D_S2". Nothing happens for non-fixed models or empty inputs.
     */
    public static void adjustDimensionViews(ITemplateModel templateModel,
            Map<String, String> originToAdjustedRanges)
    {
        if (templateModel instanceof FixTemplateModel && originToAdjustedRanges != null
                && !originToAdjustedRanges.isEmpty() && templateModel.getDimemsionViews() != null
                && !templateModel.getDimemsionViews().isEmpty())
        {
            // Results go into a new map that replaces the old one, so a rewritten key cannot
            // collide with or overwrite an entry still waiting to be read.
            Map<String, Long> refreshedViews = new HashMap<>(16);
            Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
            Map<String, String> originToAdjustedAreaIndex = new HashMap<>(16);
            originToAdjustedRanges.forEach((k, v) -> {
                String s = originToAdjustedAreaIndex.put(k.split(":")[0], v.split(":")[0]);
            });
            
            for (Map.Entry<String, Long> entry : dimensionViews.entrySet())
            {
                String viewKey = entry.getKey();
                String[] viewKeySplit = viewKey.split("_");
                if (viewKeySplit.length > 1)
                {
                    String dimNumber = viewKeySplit[0];
                    String areaIndex = viewKeySplit[1];
                    
                    String adjustedAreaIndex = originToAdjustedAreaIndex.get(areaIndex);
                    if (adjustedAreaIndex != null)
                    {
                        refreshedViews.put(dimNumber + "_" + adjustedAreaIndex, entry.getValue());
                        continue;
                    }
                }
                
                refreshedViews.put(viewKey, entry.getValue());
            }
            
            templateModel.setDimemsionViews(refreshedViews);
        }
    }
    
    /**
     * 给后台模型数据区域应用上锁信息。
     */
    public static void applyLockedCells(List<Integer[]> lockedCells, ITemplateModel templateModel)
    {
        if (templateModel != null)
        {
            for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges())
            {
                Point dataAreaStart = FixTemplateProcessHelper.getAbsolutePosPoint(
                        multiAreaSetting.getAreaRange(), multiAreaSetting.getStartPosition());
                if (dataAreaStart == null)
                {
                    continue;
                }
                Point dataAreaEnd = ExcelUtils.pos2Point(multiAreaSetting.getAreaRange().split(":")[1]);
                final int rowStart = dataAreaStart.y, rowEnd = dataAreaEnd.y, colStart = dataAreaStart.x,
                        colEnd = dataAreaEnd.x;
                ISheet sheet = multiAreaSetting.getAreaSheet();
                //清除当前的锁定设置
                sheet.iteratorECells(e -> {
                    e.removeUserObject("l");
                });
                
                if (lockedCells == null || lockedCells.isEmpty())
                {
                    continue;
                }
                // Only locks inside this area's span are kept, so entries for other areas are
                // ignored here and handled when their own area comes up.
                List<Integer[]> rowCols = lockedCells.stream().filter(e -> e[0] >= rowStart && e[0] <= rowEnd
                        && e[1] >= colStart && e[1] <= colEnd).collect(Collectors.toList());
                if (rowCols.isEmpty())
                {
                    continue;
                }
                
                final int maxRow = sheet.getRealMaxRows(), maxCol = sheet.getRealMaxCols();
                ECell eCell;
                for (Integer[] rowCol : rowCols)
                {
                    int r = rowCol[0] - rowStart, c = rowCol[1] - colStart;
                    // Entries inside the range but past the sheet's real rows or columns are
                    // ignored.
                    if (r >= 0 && r < maxRow && c >= 0 && c < maxCol)
                    {
                        //设置锁定
                        eCell = sheet.getECell(r, c);
                        eCell.setUserObject("l", true);
                    }
                }
            }
        }
    }
    
    /**
     * 用预览页面保存的组合信息替换模板序列化中的组合信息。
     */
    public static String replaceOutlineElements(Long templateId, String spreadSerial)
    {
        if (IDUtils.isNotNull(templateId))
        {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                    "eb_exportinfo",
                    "spreadserial",
                    new QFilter[] { new QFilter("template", "=", templateId) }
            );
            if (dynamicObject != null)
            {
                String spreadSerialFromPreview = dynamicObject.getString("spreadserial");
                spreadSerial = DataAndJsonTranslator.replaceOutlineElements(spreadSerialFromPreview, spreadSerial);
            }
        }
        return spreadSerial;
    }

    /**
     * 模板是否设置分组
     */
    public static void templateHasOutLineElements(IFormView formView, Long templateId) {
        if (IDUtils.isNull(templateId)) {
            return;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "eb_exportinfo",
                "spreadserial",
                new QFilter[]{new QFilter("template", "=", templateId)}
        );
        if (dynamicObject != null) {
            String spreadSerialFromPreview = dynamicObject.getString("spreadserial");
            boolean result = DataAndJsonTranslator.templateHasOutLineElements(spreadSerialFromPreview);
            if (result) {
                formView.showTipNotification(ResManager.loadKDString("模板设置了组合，修改模板将清除组合信息，请保存或发布后到预览页面重新设置。",
                        "FixTemplateProcessHelper_2", "epm-eb-formplugin", new Object[0]));
                formView.getPageCache().put("resetOutLineInfo", "true");
            }
        }
    }

}
