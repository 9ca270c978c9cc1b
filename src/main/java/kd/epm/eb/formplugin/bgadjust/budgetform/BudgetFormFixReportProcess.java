/*
 * Handles spreadsheet events for a budget form shown inside an adjustment bill and passes the
 * dimension members of selected cells up to the views above it. After the form loads, the sheet is
 * locked and every context menu item is hidden. A click on a range groups the selected cells by
 * entity view id and member map, then stores the serialized groups and the cell count in the
 * parent view's page cache. A double click on a locked cell sends that one cell's members two
 * views up, to the adjust bill view, through AdjustUtil. getEntityViewId supplies the view id on
 * both paths.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.adjust.AdjustDimMem;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * 报表界面-单元格处理-通用预算表单
 */
public class BudgetFormFixReportProcess extends FixReportProcess {

    public BudgetFormFixReportProcess(IFormPlugin parentPlugin) {
        super(parentPlugin);
    }

    // 页面加载完成后触发事件，重写置灰sheet页签
    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent setup runs first, and the sheet lock and menu hiding are applied on top of
        // it.
        super.afterCreateNewData(e);

        // 锁定sheet
        this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        // 隐藏右键菜单
        this.spreadContainer.hideContextMenuItems(getHideContextMenuItems(), null);

    }

    // 重写选中单元格事件
    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
        // 父视图
        IFormView parentView = this.getView().getParentView();
        // A form with no parent view has no cache to write to, so nothing is recorded.
        if (parentView == null) {
            return;
        }

        // 单元格数量
        int cellCount = 0;
        // 所选单元格维度成员信息
        Map<AdjustDimMem, List<String>> cellDimMemMap = new LinkedHashMap<>(16);
        // The selection is walked row by row with both ends included, so a 2-row by 3-column
        // selection visits 6 cells.
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                // 获取当前单元格维度成员
                Map<String, String> dimMemberMap = getMemberMapByCell(row, col);
                // Cells with no dimension members are skipped here but still counted below.
                if (CollectionUtils.isNotEmpty(dimMemberMap)) {
                    // 根据所在区域获取视图id
                    Long viewId = this.getEntityViewId(row, col);
                    // 当前单元格坐标
                    String cell = ExcelUtils.xy2Pos(col, row);
                    // 当前单元格维度成员
                    AdjustDimMem budgetFormCell = new AdjustDimMem(viewId, dimMemberMap);
                    // 存储
                    List<String> cellList = cellDimMemMap.computeIfAbsent(budgetFormCell, v -> new ArrayList<>(16));
                    // Cells whose view id and member map are equal share one key under
                    // AdjustDimMem's equality, so their positions collect in one list, and the
                    // LinkedHashMap keeps keys in first-seen, row-major order.
                    cellList.add(cell);
                }
                // Every visited cell is counted, so the 2x3 example stores "6" even if only some
                // of its cells have members.
                cellCount++;
            }
        }

        // 记录父视图缓存
        if (CollectionUtils.isNotEmpty(cellDimMemMap)) {
            // The group map is serialized to a Base64 string so it fits the string page cache, and
            // the else branch writes null so a previous selection's members do not remain after
            // clicking cells that have none.
            parentView.getPageCache().put("rptDimMemberCache", SerializationUtils.serializeToBase64(cellDimMemMap));
        } else {
            // 无维度成员时清空缓存
            parentView.getPageCache().put("rptDimMemberCache", null);
        }

        // 记录单元格数量缓存
        parentView.getPageCache().put("rptCellCountCache", String.valueOf(cellCount));
    }

    // 双击锁定单元格
    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        // 父视图
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // 调整单据视图
            IFormView adjustBillView = parentView.getParentView();
            // The adjust bill view is the grandparent, and both levels must exist or the double
            // click does nothing beyond the parent's handling.
            if (adjustBillView != null) {
                // 所选单元格维度成员信息
                Map<AdjustDimMem, List<String>> cellDimMemMap = new LinkedHashMap<>(1);
                // 获取当前单元格维度成员
                Map<String, String> dimMemberMap = this.getMemberMapByCell(row, col);
                // A cell with no members leaves the map empty, but handleReportDimMember is still
                // called with it.
                if (CollectionUtils.isNotEmpty(dimMemberMap)) {
                    // 根据所在区域获取视图id
                    Long viewId = this.getEntityViewId(row, col);
                    // 当前单元格坐标
                    String cell = ExcelUtils.xy2Pos(col, row);
                    // 当前单元格维度成员
                    AdjustDimMem budgetFormCell = new AdjustDimMem(viewId, dimMemberMap);
                    // 存储
                    List<String> cellList = cellDimMemMap.computeIfAbsent(budgetFormCell, v -> new ArrayList<>(1));
                    cellList.add(cell);
                }

                // 设置维度成员
                AdjustUtil.handleReportDimMember(adjustBillView, cellDimMemMap, 1);
                // 将指令发送到调整单据视图
                getView().sendFormAction(adjustBillView);
            }
        }
    }

    // 隐藏所有自定义右键按钮
    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Lists.newArrayList(ContextMenuItemsEnum.values());
    }

    /**
     * The empty body stops the parent's OLAP refresh from running, so this form never queries cell
     * values through olapQuerySync.
     */
    @Override
    protected void refreshOlapData(OlapQuerySync olapQuerySync, Map<String, Set<CellDimMember>> allDimMems) {
        // 屏蔽olap查询
    }

    // 获取当前区域实体视图id
    private Long getEntityViewId(int row, int col) {
        // 默认使用单据视图id
        Long entityViewId = IDUtils.toLong(getCurrentEntityViewId());

        // 所在区域信息
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        // A cell outside any defined area keeps the bill's current entity view id.
        if (areaInfo == null) {
            return entityViewId;
        }

        // 区域索引
        String areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();
        if (StringUtils.isNotEmpty(areaIndex)) {
            // 当前模板所有视图
            Map<String, Long> dimensionViews = this.getSpreadManager().getDimemsionViews();
            // Area-specific entity views are keyed "Entity_" plus the area index, so area index
            // "2" looks up "Entity_2", and if that key is absent the default id is kept.
            if (dimensionViews.containsKey("Entity_" + areaIndex)) {
                entityViewId = dimensionViews.get("Entity_" + areaIndex);
            }
        }
        return entityViewId;
    }

}
