// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Constructors and setters discard their arguments, and every getter returns null, so a workbook
 * given to the constructor or to setWorkbook does not come back from getWorkbook.
 */
public class POISpreadContainer implements ISpreadContainer {

    public POISpreadContainer(XSSFWorkbook workbook, String fileName, String sheetName, Long exportLogId) {
    }

    public POISpreadContainer(Object exportLogId, String fileName, boolean flag) {
    }

    public POISpreadContainer() {
    }

    public void setCurrentSheet(Object sheetName) {
    }

    public void setPoiHelper(POIHelper pOIHelper) {
    }

    public void setWorkbook(Object workbook) {
    }

    public void setHasRebuild(boolean hasRebuild) {
    }

    public void setNewCellStyleMap(HashMap newCellStyleMap) {
    }

    public void setEnumRowColMap(HashMap enumRowColMap) {
    }

    public void setCurrentCellEnumItems(ArrayList currentCellEnumItems) {
    }

    public XSSFWorkbook getWorkbook() {
        return null;
    }

    public ISheet getSheet() {
        return null;
    }

    public Map<Integer, Set<Integer>> getEnumRowColMap() {
        return null;
    }

    public List<Object> getCurrentCellEnumItems() {
        return null;
    }

    public LinkedHashMap<String, Object> getOperateMaps() {
        return null;
    }

    public Map<String, String> getFormulaCellsMap() {
        return null;
    }

    public void setImportData(boolean importData) {
    }

    public Map<Integer, Set<Integer>> getLockCells() {
        return null;
    }
}
