/*
 * Adapts the dynamic report spreadsheet for picking budget-form cells to adjust. The sheet is
 * locked, every context-menu item is hidden and no OLAP data is loaded, so only the layout and
 * dimension members remain. Clicking a selection groups the selected cells' A1-style positions by
 * entity view and member map, and stores the result and the cell count in the parent view's page
 * cache. Double-clicking a locked cell sends that cell's members straight to the adjustment bill
 * view two levels up and refreshes it.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.adjust.AdjustDimMem;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

public class BudgetFormDynamicReportProcess extends DynamicReportProcess {

    public BudgetFormDynamicReportProcess(IFormPlugin parentPlugin) {
        super(parentPlugin);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sheet1 is locked, and every menu item is hidden because getHideContextMenuItems returns
        // all ContextMenuItemsEnum values.
        getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        //锁定表格操作时去掉所有的快捷操作
        spreadContainer.hideContextMenuItems(getHideContextMenuItems(), null);
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        // cellCount counts every selected cell, including cells without dimension members: a 2-row
        // by 3-column selection gives 6.
        int cellCount = 0;
        Map<AdjustDimMem, List<String>> cellDimMemMap = new LinkedHashMap<>(16);
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                Map<String, String> dimMemberMap = getMemberMapByCell(row, col);
                if (CollectionUtils.isNotEmpty(dimMemberMap)) {
                    Long viewId = getEntityViewId(row, col);
                    String cell = ExcelUtils.xy2Pos(col, row);
                    AdjustDimMem budgetFormCell = new AdjustDimMem(viewId, dimMemberMap);
                    // Positions are collected under one key whenever the AdjustDimMem keys compare
                    // equal, so cells sharing a view and member map form one list.
                    List<String> cellList = cellDimMemMap.computeIfAbsent(budgetFormCell, v -> new ArrayList<>(16));
                    cellList.add(cell);
                }
                ++cellCount;
            }
        }
        // When no cell has members, null is stored, so an earlier selection is not kept in the
        // cache.
        if (CollectionUtils.isNotEmpty(cellDimMemMap)) {
            parentView.getPageCache().put("rptDimMemberCache", SerializationUtils.serializeToBase64(cellDimMemMap));
        } else {
            parentView.getPageCache().put("rptDimMemberCache", null);
        }
        parentView.getPageCache().put("rptCellCountCache", String.valueOf(cellCount));
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        // The adjustment bill is the grandparent view; if either ancestor is missing, nothing
        // happens.
        IFormView adjustBillView = parentView.getParentView();
        if (adjustBillView == null) {
            return;
        }
        Map<AdjustDimMem, List<String>> cellDimMemMap = new LinkedHashMap<>(1);
            Map<String, String> dimMemberMap = getMemberMapByCell(row, col);
            if (CollectionUtils.isNotEmpty(dimMemberMap)) {
                Long viewId = getEntityViewId(row, col);
                String cell = ExcelUtils.xy2Pos(col, row);
                AdjustDimMem budgetFormCell = new AdjustDimMem(viewId, dimMemberMap);
                List<String> cellList = cellDimMemMap.computeIfAbsent(budgetFormCell, v -> new ArrayList<>(1));
                cellList.add(cell);
            }
        // Called even when the cell has no members, in which case the map is empty.
        AdjustUtil.handleReportDimMember(adjustBillView, cellDimMemMap, 1);
        //刷新调整页面
        getView().sendFormAction(adjustBillView);
    }

    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Lists.newArrayList(ContextMenuItemsEnum.values());
    }

    @Override
    protected void refreshOlapData(OlapQuerySync olapQuerySync) {
        //跳过加载报表数据
    }

    /**
     * Picks the entity dimension view for a cell. It starts from the report's current entity view
     * and switches to the view mapped to Entity_<partition> when the row's entity member, or else
     * the column's, has a partition present in the dimension views. Example: a row partition P1
     * with Entity_P1 mapped to 55 gives 55.
     */
    private Long getEntityViewId(int row, int col) {
        Map<String, CellDimMember> rowMems = getSpreadManager().getRowpartitionDimMemsByRow(row);
        Map<String, CellDimMember> colMems = getSpreadManager().getColpartitionDimMemsByCol(col);

        Long entityViewId = IDUtils.toLong(getCurrentEntityViewId());
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();

        // The row side wins, and the column side is checked only when the row has no entity
        // member.
        if (rowMems.containsKey(SysDimensionEnum.Entity.getNumber())) {
            CellDimMember entityMember = rowMems.get(SysDimensionEnum.Entity.getNumber());
            String partition = entityMember.getPartition();
            if (StringUtils.isNotEmpty(partition) && dimensionViews.containsKey("Entity_" + partition)) {
                entityViewId = dimensionViews.get("Entity_" + partition);
            }
        } else if (colMems.containsKey(SysDimensionEnum.Entity.getNumber())) {
            CellDimMember entityMember = colMems.get(SysDimensionEnum.Entity.getNumber());
            String partition = entityMember.getPartition();
            if (StringUtils.isNotEmpty(partition) && dimensionViews.containsKey("Entity_" + partition)) {
                entityViewId = dimensionViews.get("Entity_" + partition);
            }
        }

        return entityViewId;
    }
}
