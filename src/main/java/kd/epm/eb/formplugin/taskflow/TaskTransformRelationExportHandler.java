/*
 * Shapes the Excel columns for exporting task transformation relations. Columns whose keys start
 * with "showname", "modifier" or "modifydate" are dropped. "taskinput.number" and
 * "taskoutput.number" are marked as mandatory, and the sheet title is set. init must run before
 * addBillColsInfo, because the column lists are built there.
 */
package kd.epm.eb.formplugin.taskflow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;

public class TaskTransformRelationExportHandler extends AbstractBillExportHandler {

    private List<String> detailHiddenColumns;
    private List<String> mustInputColumns;

    @Override
    public void init(final IFormView formView, final Map<String, Object> params, final String entityKey) {
        super.init(formView, params, entityKey);
        this.detailHiddenColumns = new ArrayList<>(2);
        this.detailHiddenColumns.add("showname");
        this.detailHiddenColumns.add("modifier");
        this.detailHiddenColumns.add("modifydate");
        this.mustInputColumns = new ArrayList<>(2);
        this.mustInputColumns.add("taskinput.number");
        this.mustInputColumns.add("taskoutput.number");
    }

    @Override
    public void addBillColsInfo(final BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        Map<String, ExcelCol> detailColumnMap = colConfig.getBaseCols();
        // An explicit iterator lets entries be removed from the column map during the loop without
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
        while (detailIterator.hasNext()) {
            Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
            String key = excelColEntry.getKey();
            ExcelCol excelCol = excelColEntry.getValue();
            if (this.mustInputColumns.contains(key)) {
                excelCol.setMustInput(true);
            }
            for (String column : this.detailHiddenColumns) {
                // Matching is by prefix, so "modifier" also drops keys such as "modifier.name".
                // The break ensures remove is called at most once per entry, since a second call
                // would throw IllegalStateException.
                if (key.startsWith(column)) {
                    detailIterator.remove();
                    break;
                }
            }
        }
        colConfig.setTitle(ResManager.loadKDString("任务转换关系", "TaskTransformRelationPlugin_3",
                "epm-eb-formplugin", new Object[0]));
    }
}
