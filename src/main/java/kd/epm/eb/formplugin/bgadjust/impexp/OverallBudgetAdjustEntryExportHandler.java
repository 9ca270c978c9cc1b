package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;
import org.apache.poi.ss.usermodel.Row;

/**
 * Export of the adjust detail entry of an overall (business model) adjust bill: the same columns
 * as its import (OverallBudgetAdjustEntryImportHandler) — hidden columns and the custom dimensions
 * past the business model's count removed, custom dimension columns titled by their dimension —
 * and an empty custom dimension written as the dimension's none member.
 */
public class OverallBudgetAdjustEntryExportHandler extends AbstractBillExportHandler {

    private List<String> detailHiddenColumns;

    private Map<String, Dimension> customDimMap;

    @Override
    public void init(IFormView formView, Map<String, Object> params, String entityKey) {
        super.init(formView, params, entityKey);
        Long modelId = (Long) params.get("model");
        Long bizModelId = (Long) params.get("bizmodel");
        String billType = (String) params.get("billtype");
        // These are the business-model lists, not the expense-model ones.
        detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        if (AdjustImpExpUtil.BILL_TYPE_ADJUST.equals(billType)) {
            detailHiddenColumns.add("groupnum");
        }
        customDimMap = AdjustImpExpUtil.getCustomDimMap(modelId, bizModelId);
        // Custom dimensions go up to 50 here. For example, 3 dimensions hide customdim4 to
        // customdim50.
        for (int i = customDimMap.size() + 1; i < 51; i++) {
            detailHiddenColumns.add("customdim" + i);
        }
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        removeHiddenAndTitleCustomDims(colConfig, detailHiddenColumns, customDimMap);
    }

    @Override
    public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        super.afterFillOneEntryRow(entryGroup, entryRow, row);
        fillNewDimCellValue(entryGroup, entryRow, row, customDimMap);
    }

    /**
     * Removes the columns whose key starts with a hidden key and titles the custom dimension
     * columns ("customdimN.xxx") with their dimension's name.
     */
    static void removeHiddenAndTitleCustomDims(BillColGroup colConfig, List<String> hiddenColumns,
                                               Map<String, Dimension> customDimMap) {
        // Removes through the iterator, since removing from the map inside a for-each would throw
        // ConcurrentModificationException.
        for (Iterator<Map.Entry<String, ExcelCol>> it = colConfig.getBaseCols().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ExcelCol> colEntry = it.next();
            String key = colEntry.getKey();
            // The prefix match also drops sub-columns such as "customdim3.number". A hidden
            // "customdimK" can also match keys like "customdimK0", but those are higher numbers
            // and hidden anyway.
            if (hiddenColumns.stream().anyMatch(key::startsWith)) {
                it.remove();
                continue;
            }
            for (Map.Entry<String, Dimension> customDim : customDimMap.entrySet()) {
                // The "." keeps "customdim1" from titling "customdim10.xxx" columns.
                if (key.startsWith(customDim.getKey() + ".")) {
                    // Every sub-column of one dimension gets the same title, the dimension's name.
                    colEntry.getValue().setTitle(customDim.getValue().getName());
                }
            }
        }
    }
}
