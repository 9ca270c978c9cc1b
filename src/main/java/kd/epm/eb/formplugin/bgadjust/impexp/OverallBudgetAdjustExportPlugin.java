package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;
import kd.epm.eb.model.utils.ModelUtil;
import org.apache.poi.ss.usermodel.Row;

/**
 * Export of whole overall (business model) adjust bills from the adjust bill list: the same columns
 * as their import (OverallBudgetAdjustImportPlugin) — hidden head columns (and the business model of
 * a BG model) removed, the internal entry left out, the adjust detail entry's hidden columns and the
 * custom dimensions past the business model's count removed, custom dimension columns titled by
 * their dimension, the group number titled — and an empty custom dimension written as the
 * dimension's none member.
 */
public class OverallBudgetAdjustExportPlugin extends AbstractBillExportHandler {

    private List<String> headHiddenColumns;

    private List<String> detailHiddenColumns;

    private Map<String, Dimension> customDimMap;

    private String billType;

    @Override
    public void init(IFormView formView, Map<String, Object> params, String entityKey) {
        super.init(formView, params, entityKey);
        Long modelId = (Long) params.get("model");
        Long bizModelId = (Long) params.get("bizmodel");
        billType = (String) params.get("billtype");
        headHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
        // In a BG model the business model column is removed from the head.
        if (ModelUtil.isBGModel(modelId)) {
            headHiddenColumns.add("bizmodel");
        }
        detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        if (AdjustImpExpUtil.BILL_TYPE_ADJUST.equals(billType)) {
            detailHiddenColumns.add("groupnum");
        }
        customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        // Custom dimensions go up to 50. For example, 3 dimensions hide customdim4 to customdim50.
        for (int i = customDimMap.size() + 1; i < 51; i++) {
            detailHiddenColumns.add("customdim" + i);
        }
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        removeHiddenAndTitleColumns(colConfig, headHiddenColumns, detailHiddenColumns, customDimMap, billType);
    }

    @Override
    public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        super.afterFillOneEntryRow(entryGroup, entryRow, row);
        fillNewDimCellValue(entryGroup, entryRow, row, customDimMap);
    }

    /**
     * Removes the hidden head columns and the internal entry "entryentity"; in the adjust detail
     * entry titles the group number (not for an adjust bill) and the custom dimension columns, and
     * removes its hidden columns.
     */
    static void removeHiddenAndTitleColumns(BillColGroup colConfig, List<String> headHiddenColumns,
                                            List<String> detailHiddenColumns, Map<String, Dimension> customDimMap, String billType) {
        // With an empty map the head columns are only removed, never retitled.
        OverallBudgetAdjustEntryExportHandler.removeHiddenAndTitleCustomDims(colConfig, headHiddenColumns, Collections.emptyMap());
        // Removes the whole group, so the internal entry is not exported at all.
        colConfig.getChildEntrys().remove("entryentity");
        BillColGroup detailGroup = colConfig.getChildEntrys().get("adjdetailentity");
        // Null when the bill has no adjust detail entry; then only the head and internal entry are
        // handled.
        if (detailGroup != null) {
            ExcelCol groupNum = detailGroup.getBaseCols().get("groupnum");
            // Titled before the hidden columns are removed. For an adjust bill the group number is
            // in the hidden list and goes away just below.
            if (groupNum != null && !AdjustImpExpUtil.BILL_TYPE_ADJUST.equals(billType)) {
                groupNum.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            OverallBudgetAdjustEntryExportHandler.removeHiddenAndTitleCustomDims(detailGroup, detailHiddenColumns, customDimMap);
        }
    }
}
