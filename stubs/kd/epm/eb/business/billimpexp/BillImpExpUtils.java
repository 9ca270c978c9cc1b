// Stand-in, not the real class: the plain import engine's layout. getColConfig builds a bill's column groups from the
// entity's fields as its first record in the runner's store shows them (a base-data field gives "field.number", a number
// a DecimalCol, an entry a child group); updateColIndex numbers the columns (a base-data column takes two: number, name);
// buildXFileWithHead writes the four header rows an import reads (row 0 "title#group key" at each group's first column,
// row 2 the column keys, "field.name" for a base-data column's name, row 3 the titles);
// openImportPage opens the import page eb_billimport (modal) with the entity key (IMPENTITYKEY), the parameters
// (IMPPARAMSKEY), the title as caption and the caller's close callback.
package kd.epm.eb.business.billimpexp;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.DecimalCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.applybill.Count;
import org.apache.poi.ss.usermodel.Workbook;

public class BillImpExpUtils {

    public static BillColGroup getColConfig(String entityKey, MainEntityType dt, boolean ignoreSeqColumn) {
        java.util.List<DynamicObject> records = kd.bos.runner.Store.find(entityKey, null, null, 1);
        BillColGroup group = colGroup(entityKey, records.isEmpty() ? null : records.get(0), ignoreSeqColumn);
        group.setMustInput(true);
        return group;
    }

    private static BillColGroup colGroup(String key, DynamicObject sample, boolean ignoreSeq) {
        BillColGroup group = new BillColGroup();
        group.setGroupKey(key);
        group.setTitle(key);
        if (sample == null) {
            return group;
        }
        for (Map.Entry<String, Object> e : sample.getValues().entrySet()) {
            String field = e.getKey();
            Object v = e.getValue();
            if ("id".equals(field) || ignoreSeq && "seq".equals(field) || field.endsWith("_id") || field.contains(".")) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                if (!rows.isEmpty() && !rows.get(0).getValues().containsKey("fbasedataid")) {
                    group.getChildEntrys().put(field, colGroup(field, rows.get(0), ignoreSeq));
                }
            } else if (v instanceof DynamicObject) {
                BaseDataCol col = new BaseDataCol(field + ".number", 0, ((DynamicObject) v).getDataEntityType().getName());
                col.setTitle(field);
                group.getBaseCols().put(col.getKey(), col);
            } else {
                ExcelCol col = v instanceof Number ? new DecimalCol() : new ExcelCol();
                col.setKey(field);
                col.setTitle(field);
                group.getBaseCols().put(field, col);
            }
        }
        return group;
    }

    public static void updateColIndex(BillColGroup adjdetailentity, Count count) {
        adjdetailentity.setBeginIndex(count.getCount());
        for (ExcelCol col : adjdetailentity.getBaseCols().values()) {
            col.setColIndex(count.getCount());
            count.addOne();
            if (col instanceof BaseDataCol) { // a base-data column takes two cells: the number, then the name
                count.addOne();
            }
        }
        adjdetailentity.setEndIndex(count.getCount() - 1);
        adjdetailentity.getChildEntrys().values().forEach(child -> updateColIndex(child, count));
    }

    public static Workbook buildXFileWithHead(BillColGroup colGroup) {
        org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
        org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet();
        for (int i = 0; i < 4; i++) {
            sheet.createRow(i);
        }
        writeHead(sheet, colGroup);
        return book;
    }

    private static void writeHead(org.apache.poi.ss.usermodel.Sheet sheet, BillColGroup group) {
        sheet.getRow(0).createCell(group.getBeginIndex()).setCellValue(group.getTitle() + "#" + group.getGroupKey());
        for (ExcelCol col : group.getBaseCols().values()) {
            sheet.getRow(2).createCell(col.getColIndex()).setCellValue(col.getKey());
            sheet.getRow(3).createCell(col.getColIndex()).setCellValue(String.valueOf(col.getTitle()));
            if (col instanceof BaseDataCol) {
                sheet.getRow(2).createCell(col.getColIndex() + 1).setCellValue(col.getRealKey() + ".name");
                sheet.getRow(3).createCell(col.getColIndex() + 1).setCellValue(String.valueOf(col.getTitle()));
            }
        }
        group.getChildEntrys().values().forEach(child -> writeHead(sheet, child));
    }

    public static void openImportPage(Object view, String entityKey, Object entityName, Map param, CloseCallBack closeCallBack) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("eb_billimport");
        parameter.setCaption(entityName == null ? null : entityName.toString());
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("IMPENTITYKEY", entityKey);
        parameter.setCustomParam("IMPPARAMSKEY", param);
        parameter.setCloseCallBack(closeCallBack);
        ((kd.bos.form.IFormView) view).showForm(parameter);
    }
}
