// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; a reader
// of the first sheet of a workbook (given, or read from a stream): read/readString give the text of the cells of each row
// from a start row, from a start column up to an end column (inclusive), leaving out rows without any text there.
package kd.epm.eb.common.utils.excel;

import java.io.InputStream;
import java.util.List;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BgExcelReader {

    private Workbook workbook;

    public static BgExcelReader getInstance() {
        return new BgExcelReader();
    }

    public List<List<String>> read(int startRowIndex, int startColIndex, int endColIndex) {
        org.apache.poi.ss.usermodel.DataFormatter formatter = new org.apache.poi.ss.usermodel.DataFormatter();
        List<List<String>> rows = new java.util.ArrayList<>();
        for (int r = startRowIndex; r <= getSheet().getLastRowNum(); r++) {
            org.apache.poi.ss.usermodel.Row row = getSheet().getRow(r);
            List<String> texts = new java.util.ArrayList<>();
            for (int c = startColIndex; c <= endColIndex; c++) {
                texts.add(row == null || row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim());
            }
            if (texts.stream().anyMatch(t -> !t.isEmpty())) {
                rows.add(texts);
            }
        }
        return rows;
    }

    public List<List<String>> readString(int startRowIndex, int startColIndex, int endColIndex) {
        return read(startRowIndex, startColIndex, endColIndex);
    }

    public org.apache.poi.ss.usermodel.Sheet getSheet() {
        return workbook.getSheetAt(0);
    }

    public BgExcelReader readByWorkbook(Workbook workbook) {
        this.workbook = workbook;
        return this;
    }

    public BgExcelReader readByWorkbook(XSSFWorkbook workbook) {
        return readByWorkbook((Workbook) workbook);
    }

    public BgExcelReader readByInputstream(InputStream inputStream) {
        try {
            return readByWorkbook(org.apache.poi.ss.usermodel.WorkbookFactory.create(inputStream));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
