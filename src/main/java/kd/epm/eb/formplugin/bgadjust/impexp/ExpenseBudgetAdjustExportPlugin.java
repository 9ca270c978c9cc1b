package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;
import org.apache.poi.ss.usermodel.Row;

/**
 * Export of whole expense (model) adjust bills from the adjust bill list: the same columns as their
 * import (ExpenseBudgetAdjustImportPlugin) — hidden head columns removed, the internal entry left
 * out, the adjust detail entry's hidden columns and the custom dimensions past the model's count (of
 * six) removed, custom dimension columns titled by their dimension, the group number titled — and an
 * empty custom dimension written as the dimension's none member.
 */
public class ExpenseBudgetAdjustExportPlugin extends AbstractBillExportHandler {

    private List<String> headHiddenColumns;

    private List<String> detailHiddenColumns;

    private Map<String, Dimension> customDimMap;

    private String billType;

    @Override
    public void init(IFormView formView, Map<String, Object> params, String entityKey) {
        super.init(formView, params, entityKey);
        Long modelId = (Long) params.get("model");
        // Kept for addBillColsInfo, where titling of the group number depends on the bill type.
        billType = (String) params.get("billtype");
        headHiddenColumns = AdjustImpExpUtil.getHeadHiddenColumns();
        detailHiddenColumns = AdjustImpExpUtil.getDetailHiddenColumns();
        if (AdjustImpExpUtil.BILL_TYPE_ADJUST.equals(billType)) {
            // For adjust bills the group number is removed, so the later titling only reaches the
            // other bill types.
            detailHiddenColumns.add("groupnum");
        }
        customDimMap = AdjustImpExpUtil.getCustomDimsByModel(modelId);
        // Custom dimensions go up to 6. For example, 4 dimensions hide customdim5 and customdim6.
        for (int i = customDimMap.size() + 1; i < 7; i++) {
            detailHiddenColumns.add("customdim" + i);
        }
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        // The head and entry lists here are the expense-model ones; only the removal and titling
        // rules are shared with the overall plugin.
        OverallBudgetAdjustExportPlugin.removeHiddenAndTitleColumns(colConfig, headHiddenColumns, detailHiddenColumns, customDimMap, billType);
    }

    @Override
    public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        super.afterFillOneEntryRow(entryGroup, entryRow, row);
        fillNewDimCellValue(entryGroup, entryRow, row, customDimMap);
    }
}
