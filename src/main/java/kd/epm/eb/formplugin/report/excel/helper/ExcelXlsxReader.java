/*
 * The caller sets the shared strings table and an optional cell limit, then passes this handler to
 * a SAX parser over one sheet's XML; afterwards getCurrentSheetTableData gives one list per row.
 * Rows missing from the file appear as empty lists, so a row's list index is its 0-based row
 * number. The collected rows are never cleared, so each sheet needs a new reader.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streams one sheet of an xlsx file (SAX) into rows of cells: shared strings, inline strings,
 * numbers, booleans and cached formula results are read as text. Missing cells in a row are
 * filled with empty cells, so a cell's list index is its column.
 */
public class ExcelXlsxReader extends DefaultHandler {

    private StylesTable stylesTable;

    private SharedStrings sst;

    private int curCol;

    private int curRow;

    private boolean tElement;

    private int totalCellSize;

    /**
     * Zero or less means no limit.
     */
    private int maxReadCellCount;

    private final List<List<ImportCell>> currentSheetTableData = new ArrayList<>(16);

    private List<ImportCell> currentRow;

    private String cellType;

    /**
     * True only inside a v element or an inline t element, so formula text in f is ignored and a
     * formula cell yields its cached result.
     */
    private boolean valueElement;

    private final StringBuilder value = new StringBuilder();

    public ExcelXlsxReader() {
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public void setSst(SharedStrings sharedStringsTable) {
        this.sst = sharedStringsTable;
    }

    public void setCurCol(int value) {
        this.curCol = value;
    }

    public void setCurRow(int value) {
        this.curRow = value;
    }

    public void setTElement(boolean tElement) {
        this.tElement = tElement;
    }

    public void setTotalCellSize(int value) {
        this.totalCellSize = value;
    }

    public void setMaxReadCellCount(int maxCellCount) {
        this.maxReadCellCount = maxCellCount;
    }

    public List<List<ImportCell>> getCurrentSheetTableData() {
        return currentSheetTableData;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Without namespace awareness the parser leaves localName empty and only qName holds the
        // tag.
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if ("row".equals(name)) {
            String r = attributes.getValue("r");
            // The r attribute is 1-based, e.g. r="5" gives index 4; without it the row after the
            // previous one is used.
            int rowIndex = r == null ? curRow : Integer.parseInt(r) - 1;
            // E.g. rows 1 and 4 only: before row 4 the table has one list, and two empty lists
            // fill indexes 1 and 2.
            while (currentSheetTableData.size() < rowIndex) {
                currentSheetTableData.add(new ArrayList<>());
            }
            currentRow = new ArrayList<>();
            currentSheetTableData.add(currentRow);
            curRow = rowIndex;
            curCol = 0;
        } else if ("c".equals(name)) {
            String ref = attributes.getValue("r");
            if (ref != null) {
                curCol = new CellReference(ref).getCol();
            }
            cellType = attributes.getValue("t");
            // Cleared per cell, so a cell with no value element ends as an empty string.
            value.setLength(0);
        } else if ("v".equals(name) || ("t".equals(name) && "inlineStr".equals(cellType))) {
            valueElement = true;
            tElement = "t".equals(name);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (valueElement) {
            value.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if ("v".equals(name) || "t".equals(name)) {
            valueElement = false;
        } else if ("c".equals(name) && currentRow != null) {
            String text = value.toString();
            // A shared-string cell stores an index, e.g. 3 picks the fourth shared string; numbers
            // and dates stay as their raw stored text.
            if ("s".equals(cellType) && !text.isEmpty() && sst != null) {
                text = sst.getItemAt(Integer.parseInt(text)).getString();
            } else if ("b".equals(cellType)) {
                text = "1".equals(text) ? "TRUE" : "FALSE";
            }
            // E.g. cells in A and D only: empty cells are added for B and C before D.
            while (currentRow.size() < curCol) {
                currentRow.add(new ImportCell(curRow, currentRow.size(), ""));
            }
            currentRow.add(new ImportCell(curRow, curCol, text));
            totalCellSize++;
            // Counts only cells present in the file across the whole sheet, not fillers; with a
            // limit of 1000 the 1001st cell throws and stops the parse.
            if (maxReadCellCount > 0 && totalCellSize > maxReadCellCount) {
                throw new KDBizException(ResManager.loadResFormat("每个Sheet页签最多允许导入%1个单元格。",
                        "ExcelXlsxReader_01", "epm-eb-formplugin", maxReadCellCount));
            }
            curCol++;
            cellType = null;
            tElement = false;
        } else if ("row".equals(name)) {
            // Keeps the next row index right for rows written without an r attribute.
            curRow++;
        }
    }
}
