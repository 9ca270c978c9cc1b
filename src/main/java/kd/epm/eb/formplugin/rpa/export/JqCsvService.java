package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.model.JQReport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The CSV files of a zip export: one per mapped sheet (a report of the xml configuration), each line a mapped cell of
 * the organisation: its cell code in the report ([row,column], a float cell [,column] once per data row of its float
 * area) and the value of the EB cell it is mapped from.
 */
public class JqCsvService {

    /**
     * Holder idiom: the instance is created lazily and only once, by class initialisation.
     */
    private static class InnerClass {
        private static final JqCsvService instance = new JqCsvService();
    }

    public static JqCsvService getInstance() {
        return InnerClass.instance;
    }

    private JqCsvService() {
    }

    /**
     * Adds the organisation's lines to the CSV of each sheet (csvFileMap: sheet name → file name and content; the file
     * name is the sheet name with the export's postfix). cellMappingList holds the cell mappings of sheetMappings in
     * the same order; reportData the EB values by template id and cell (row#column); floatRowRangeMap the rows of each
     * float area by template id and first row.
     */
    public void createCsvFile(DynamicObject entityRef, DynamicObjectCollection sheetMappings, List cellMappingList, Map jqReportMap, Map csvFileMap, Map reportData, String postfix, Map floatRowRangeMap) {
        // Index i pairs the two lists; the loop stops at the end of the shorter one.
        for (int i = 0; i < sheetMappings.size() && i < cellMappingList.size(); i++) {
            DynamicObject sheetMapping = sheetMappings.get(i);
            String sheetName = sheetMapping.getString("sheetname");
            RpaIntegrationCell cells = (RpaIntegrationCell) cellMappingList.get(i);
            // The sheet name is lowercased for this lookup, so jqReportMap keys must be lowercase.
            JQReport jqReport = (JQReport) jqReportMap.get(StringUtils.lowerCase(sheetName));
            Map<String, Object> values = (Map<String, Object>) reportData.get(sheetMapping.getLong("template"));
            // A skipped sheet gets no CSV entry, because the file is only created below this
            // check.
            if (cells == null || StringUtils.isEmpty(cells.getRefData()) || values == null) {
                continue;
            }
            Map<Integer, String> floatRows = (Map<Integer, String>) floatRowRangeMap.get(sheetMapping.getLong("template"));
            // One file per sheet name is shared by all organisations, and each call appends to it.
            // Sheet "A" with postfix "x" gives file "A--x".
            Pair<String, StringBuilder> csvFile = (Pair<String, StringBuilder>) csvFileMap.computeIfAbsent(sheetName,
                    name -> Pair.of(name + "--" + postfix, new StringBuilder()));
            // A null organisation leaves the first column empty.
            String entityNumber = entityRef == null ? "" : entityRef.getString("number");
            JSONArray areas = JSONObject.parseObject(cells.getRefData()).getJSONArray("data");
            for (Object area : areas == null ? new JSONArray() : areas) {
                JSONArray mappings = ((JSONObject) area).getJSONArray("mappings");
                for (Object obj : mappings == null ? new JSONArray() : mappings) {
                    JSONObject mapping = (JSONObject) obj;
                    String ebCell = mapping.getString("ebCell");
                    String jqCode = mapping.getString("cellValue");
                    Boolean isFloat = isFloat(jqCode, jqReport);
                    // Skips codes that are not bracketed or have no comma, sheets missing from the
                    // configuration, and mappings without an EB cell.
                    if (isFloat == null || ebCell == null) {
                        continue;
                    }
                    // ebCell is "row#column", and the row must parse as an integer.
                    int row = Integer.parseInt(ebCell.split("#")[0]);
                    String col = ebCell.split("#")[1];
                    String range = floatRows == null ? null : floatRows.get(row);
                    // A fixed cell, or a float cell whose row does not start a known float area,
                    // writes one line with its own value.
                    if (!isFloat || range == null) {
                        appendLine(csvFile.getRight(), entityNumber, jqCode, values.get(ebCell));
                        continue;
                    }
                    // a float area "first:last": one line per data row, the row number in the code
                    int last = Integer.parseInt(range.substring(range.indexOf(':') + 1).trim());
                    // The start is the mapped row; the range's first part is not read. Example:
                    // ebCell "5#C", range "5:7" and code "[,3]" write "[1,3]", "[2,3]" and "[3,3]"
                    // with the values of 5#C, 6#C and 7#C. A row past last writes nothing.
                    for (int r = row, seq = 1; r <= last; r++, seq++) {
                        appendLine(csvFile.getRight(), entityNumber, "[" + seq + jqCode.substring(jqCode.indexOf(',')), values.get(r + "#" + col));
                    }
                }
            }
        }
    }

    private void appendLine(StringBuilder csv, String entityNumber, String code, Object value) {
        // Only the code is quoted; the organisation number and the value are written as they are.
        // Lines end with CRLF.
        csv.append(entityNumber).append(',').append('"').append(code).append('"').append(',')
                .append(value == null ? "" : value).append("\r\n");
    }

    /**
     * Whether a cell of the report's template is in a float area: a fixed cell is coded [row,column], a float cell only
     * by its column ([,column]); null for a cell that carries no code or a sheet that the configuration lacks.
     */
    public Boolean isFloat(String jqCode, JQReport jqReport) {
        if (jqReport == null || jqCode == null || !jqCode.startsWith("[") || !jqCode.endsWith("]") || !jqCode.contains(",")) {
            return null;
        }
        // "[,3]" and "[ ,3]" give true; "[2,3]" gives false.
        return StringUtils.isBlank(jqCode.substring(1, jqCode.indexOf(',')));
    }
}
