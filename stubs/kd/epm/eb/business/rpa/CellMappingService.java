// Stand-in, not the real class: only what this project calls, with plain defaults; getWorkbookType is XLS for a .xls url, else XLSX;
// getWorkbook reads the workbook of the url (a file, or the temp-file cache's upload) with POI; getFloatArea maps each area range of
// the template model to its float ranges (the rows of its float infos, from the area's data start, across the area); getAreaInt gives
// each range as {startRow, startCol, endRow, endCol} from 0; isInFloatArea is 1 on a float range's first row, 2 on its later rows,
// 3 elsewhere in an area, 4 outside every area; saveMappingCell stores the sheet mapping's eb_rpa_cellmapping record (refdata: the
// mappings per area of the area map), the sheet mapping's mappingstatus (MAPPING where a cell is mapped) and the enum field config into its enumfield.
package kd.epm.eb.business.rpa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;

public class CellMappingService {

    public static RpaConstants.FileType getWorkbookType(String url) {
        return url == null ? null : url.toLowerCase().endsWith(".xls") ? RpaConstants.FileType.XLS : RpaConstants.FileType.XLSX;
    }

    public static Workbook getWorkbook(String url, Object workbookType) {
        if (url == null) {
            return null;
        }
        java.nio.file.Path file = java.nio.file.Path.of(url);
        try (java.io.InputStream in = java.nio.file.Files.exists(file) ? java.nio.file.Files.newInputStream(file)
                : kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return workbookType == RpaConstants.FileType.XLS ? new org.apache.poi.hssf.usermodel.HSSFWorkbook(in) : new org.apache.poi.xssf.usermodel.XSSFWorkbook(in);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static Map<String, List<String>> getFloatArea(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        Map<String, List<String>> areas = new java.util.LinkedHashMap<>();
        for (IMultiAreaSetting area : templateModel.getAreaRanges()) {
            Integer[] range = getAreaInt(Collections.singletonList(area.getAreaRange())).get(0);
            int dataRow = range[0] + Integer.parseInt(area.getStartPosition().split(":")[1]);
            areas.put(area.getAreaRange(), area.getFloatInfos().stream().map(f -> ExcelUtils.xy2Pos(range[1], dataRow + f.getRow_offset()) + ":"
                    + ExcelUtils.xy2Pos(range[3], dataRow + f.getRowEnd_offset())).collect(java.util.stream.Collectors.toList()));
        }
        return areas;
    }

    public static List<Integer[]> getAreaInt(List areaRanges) {
        List<Integer[]> ranges = new java.util.ArrayList<>();
        for (Object range : areaRanges) {
            String[] ends = String.valueOf(range).split(":");
            Point start = ExcelUtils.pos2Point(ends[0]);
            Point end = ExcelUtils.pos2Point(ends[ends.length - 1]);
            ranges.add(new Integer[] {start.y, start.x, end.y, end.x});
        }
        return ranges;
    }

    public static int isInFloatArea(int row, int col, List areaIntList) {
        for (Pair<Integer[], List<Integer[]>> area : (List<Pair<Integer[], List<Integer[]>>>) areaIntList) {
            if (!isIn(row, col, area.getLeft())) {
                continue;
            }
            for (Integer[] floatArea : area.getRight()) {
                if (isIn(row, col, floatArea)) {
                    return row == floatArea[0] ? 1 : 2;
                }
            }
            return 3;
        }
        return 4;
    }

    private static boolean isIn(int row, int col, Integer[] range) {
        return row >= range[0] && row <= range[2] && col >= range[1] && col <= range[3];
    }

    public static void saveMappingCell(JSONObject dataCacheMap, Long sheetMappingId, Long rpaIntegrationId, IEbSpreadManager spreadManager, Map areaMap, String enumFieldConfig) {
        JSONArray data = new JSONArray();
        for (Object area : areaMap.keySet()) {
            Integer[] range = getAreaInt(Collections.singletonList(area)).get(0);
            JSONArray mappings = new JSONArray();
            for (String ebCell : dataCacheMap.keySet()) {
                String[] rowCol = ebCell.split("#");
                if (isIn(Integer.parseInt(rowCol[0]), Integer.parseInt(rowCol[1]), range)) {
                    mappings.add(dataCacheMap.getObject(ebCell, CellMapping.class));
                }
            }
            data.add(new JSONObject(Collections.singletonMap("mappings", mappings)));
        }
        List<DynamicObject> cells = Store.find("eb_rpa_cellmapping", java.util.Arrays.asList(new kd.bos.orm.query.QFilter("rpainte", "=", rpaIntegrationId),
                new kd.bos.orm.query.QFilter("sheetmapping", "=", sheetMappingId)), null, 1);
        DynamicObject cell = cells.isEmpty() ? Store.newObject("eb_rpa_cellmapping") : cells.get(0);
        cell.set("rpainte", Store.byId("eb_rpa_integration", rpaIntegrationId));
        cell.set("sheetmapping", Store.byId("eb_rpa_sheetmapping", sheetMappingId));
        cell.set("refdata", new JSONObject(Collections.singletonMap("data", data)).toJSONString());
        Store.save(cell);
        DynamicObject sheetMapping = Store.byId("eb_rpa_sheetmapping", sheetMappingId);
        sheetMapping.set("mappingstatus", (dataCacheMap.isEmpty() ? RpaConstants.MappingStatus.NO_MAPPING : RpaConstants.MappingStatus.MAPPING).getValue());
        if (enumFieldConfig != null) {
            sheetMapping.set("enumfield", enumFieldConfig);
        }
        Store.save(sheetMapping);
    }

    public static int isInFloatArea(Integer ebSelRowInt, Integer ebSelColInt, List areaInt) {
        return isInFloatArea(ebSelRowInt.intValue(), ebSelColInt.intValue(), areaInt);
    }
}
