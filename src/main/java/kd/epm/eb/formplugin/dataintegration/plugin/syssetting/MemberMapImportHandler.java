/*
 * Adjusts the base columns of the import template after the parent handler builds them. init fills
 * both column lists and addBillColsInfo reads them, so init must run first or the lists are still
 * null.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

/**
 * Import of the member map's entry rows: the source and target numbers are required; the id
 * columns and the account-creating organisation columns, which the map page keeps hidden, are not
 * read.
 */
public class MemberMapImportHandler extends AbstractBillImportHandler {

    private List<String> hiddenColumns;
    private List<String> mustInputColumns;

    @Override
    public void init(IFormView formView, Map<String, Object> params, String entityKey) {
        // The parent's setup runs before the lists are filled.
        super.init(formView, params, entityKey);
        this.hiddenColumns = new ArrayList<>(4);
        hiddenColumns.add("sourceid");
        hiddenColumns.add("assistid");
        hiddenColumns.add("acctorg");
        hiddenColumns.add("refacctorg");
        // Required columns match the key exactly, unlike hidden columns, which match by prefix.
        this.mustInputColumns = new ArrayList<>(2);
        mustInputColumns.add("sourcenumber");
        mustInputColumns.add("targetnumber");
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        // Uses the iterator's own remove, so entries can be dropped while walking the map without
        // a concurrent modification error.
        Iterator<Map.Entry<String, ExcelCol>> iterator = colConfig.getBaseCols().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ExcelCol> excelColEntry = iterator.next();
            String key = excelColEntry.getKey();
            // The required flag is set before the hidden check. Neither sourcenumber nor
            // targetnumber starts with a hidden prefix, so both stay in the template.
            if (mustInputColumns.contains(key)) {
                excelColEntry.getValue().setMustInput(true);
            }
            for (String column : hiddenColumns) {
                if (key.startsWith(column)) {
                    iterator.remove();
                    // The break stops at the first matching prefix, so remove is not called twice
                    // for one entry, which would throw IllegalStateException.
                    break;
                }
            }
        }
    }
}
