package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    private boolean isFirstRefreshData=false;


    protected void refreshCellData(boolean isSave,OlapQuerySync.ViewArea nowViewArea,boolean syncGlobalAreas,List<FloatRows> allFloatRows) {
        // Without a view area or template areas, nothing is refreshed, hidden or cached.
        if(nowViewArea == null
                || this.getTemplateModel() == null
                || this.getTemplateModel().getAreaRanges() == null
                || this.getTemplateModel().getAreaRanges().isEmpty()){
            return;
        }
        //判断 合计行是否要隐藏
        Set<Integer> needHiddenRow = hiddenEmptyTotalFloatRow(allFloatRows, nowViewArea);
        Set<Integer> needHiddenByTemplateFilter = hiddenByTemplateFilter(allFloatRows, nowViewArea);
        refreshFloatMembers(nowViewArea, allFloatRows);
        if (CollectionUtils.isNotEmpty(needHiddenRow)){
            CommonServiceHelper.handleLog(log, "totalRowHidden", JSONUtils.toString(needHiddenRow));
            // "totalRowHidden" accumulates hidden total rows across refreshes. Merging happens
            // only when the cached set parses to a non-empty set.
            String totalRowHidden = getPageCache().get("totalRowHidden");
            if (StringUtils.isEmpty(totalRowHidden)){
                getPageCache().put("totalRowHidden", JSONUtils.toString(needHiddenRow));
            }else{
                Set<Integer> history = JSONUtils.parse(totalRowHidden, Set.class);
                if (CollectionUtils.isNotEmpty(history)){
                    history.addAll(needHiddenRow);
                    getPageCache().put("totalRowHidden", JSONUtils.toString(history));
                }
            }
            // Rows are hidden even when the cache merge above was skipped.
            getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenRow),false);
        }
        if (CollectionUtils.isNotEmpty(needHiddenByTemplateFilter)){
            CommonServiceHelper.handleLog(log, "needHiddenByTemplateFilter", JSONUtils.toString(needHiddenByTemplateFilter));
            getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenByTemplateFilter),false);
            // "templateFilter" is overwritten on each refresh, unlike "totalRowHidden", which
            // accumulates.
            getPageCache().put("templateFilter", JSONUtils.toString(needHiddenByTemplateFilter));
        }
        Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(nowViewArea);
        boolean isFormRelationGraph = getRelationGraphPointMemberMap() != null && getRelationGraphPointMemberMap().size() > 0;
        if (allDimMems != null && allDimMems.size() > 0) {
            OlapQuerySync olapQuerySync = new OlapQuerySync(this.getTemplateModel(), this.getSpreadManager(),
                    this.getspreadContainer(), this.getView().getPageId(), nowViewArea, this.getRefreshedRows(), allDimMems, getModelCacheHelper());
            olapQuerySync.setRptEntityId(this.getCurrentReportId());
            olapQuerySync.setProcessId(this.getTaskProcessId());
            olapQuerySync.setProcessType(this.getProcessType());
            Set<Long> bizRuleSet = this.getBizRules();
            if (bizRuleSet != null && bizRuleSet.size() > 0) {
                olapQuerySync.setBizRules(bizRuleSet);
            }
            olapQuerySync.setIsRuleExecution(this.isRuleExecution());
            if (isFormRelationGraph) {
                olapQuerySync.setRelationGraphPointMemberMap(getRelationGraphPointMemberMap());
            }
            this.refreshOlapData(olapQuerySync, allDimMems);

            // The relation-graph check runs only for the view area that starts at row 0.
            if (isFormRelationGraph && nowViewArea.getStartrow() == 0) {
                String frs = (String) this.getView().getFormShowParameter().getCustomParam("reportfloatrows" + this.getProcessId());
                // The tip is shown only when the show parameter holds no float rows for this
                // process and no matching cell was found.
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(frs) && !olapQuerySync.isFindRelationGraphPointCell()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前报表数据较多，无法准确定位单元格。", "FixReportProcess_39", "epm-eb-formplugin", new Object[0]));
                } else {
                    if (olapQuerySync.getRelationGraphAreasStyle() != null) {

                        // The relation-graph style is cached under "remarkColRel" as a one-element
                        // list.
                        this.cacheRemarkCol("remarkColRel", Collections.singletonList(olapQuerySync.getRelationGraphAreasStyle()));
                    }

                }
            }
            // The spread manager is cached only while isFirstRefreshData is false.
            if (!isFirstRefreshData) {
                cacheSpreadManager();
            }
            //数据刷新之后 做一次 行列权限的样式控制
            memPermStyleControl(nowViewArea);
        } else if (isFormRelationGraph && nowViewArea.getStartrow() == 0 && isFirstRefreshData) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页面维的组合下无法匹配到联查数据，请切换页面维成员。", "FixReportProcess_40", "epm-eb-formplugin", new Object[0]));
        }
        // Refreshed rows are cached and menus updated whether or not data was queried.
        cacheRefreshRows(nowViewArea);
        hideOrShowMenu();

    }

    /**
     * Returns rows in the current view area whose float rows fail the template filter, or null
     * when there are none.
     */
    protected Set<Integer> hiddenByTemplateFilter(List<FloatRows> allFloatRows, OlapQuerySync.ViewArea viewArea) {
        List<Map<String, Set<String>>> templateFilter = getTemplateFilter();
        // No hiding applies when the switch is off, there is no view area, or the filter list
        // holds just one map whose only key is "templateFilter".
        if (closeHiddenTotalEmptyRow() || viewArea==null || templateFilter==null || CollectionUtils.isEmpty(templateFilter) || (templateFilter.size() == 1 && templateFilter.get(0).size() == 1 && templateFilter.get(0).containsKey("templateFilter"))){
            return null;
        }
        String needHiddenRow = getPageCache().get("hiddenByTemplateFilter");
        if (CollectionUtils.isEmpty(allFloatRows) && StringUtils.isNotEmpty(needHiddenRow)) {
            Set<Integer> rowIndex = JSONUtils.parse(needHiddenRow, Set.class);
            // Only rows inside the current view area (startrow to endrow, inclusive) are returned.
            // Rows outside it are written back so a later refresh of another view area can hide
            // them. The cache is rewritten only when such rows remain.
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)) {
                getPageCache().put("hiddenByTemplateFilter", JSONUtils.toString(rowIndex));
            }
            return collect;
        }


        Set<Integer> rowIndex = new HashSet<>(16);
        // Keys of the form "number#seq" match a FloatRows to a float info by area start and float
        // index.
        Set<String> floatNumber = allFloatRows != null ? allFloatRows.stream().map(FloatRows::getNumber).collect(Collectors.toSet()) : new HashSet<>(2);
        Set<String> floatSeq = allFloatRows != null ? allFloatRows.stream().map(x -> x.getNumber() + "#" + x.getSeq()).collect(Collectors.toSet()) : new HashSet<>(2);
        int colSize = 0;
        int insertCount = 0;
        // A result of "row" resets colSize and insertCount for each area, so each area is
        // positioned on its own. Otherwise both accumulate across areas in template order.
        boolean colOverLap = "row".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
        for (IMultiAreaSetting areaRange : this.getTemplateModel().getAreaRanges()) {
            if (!colOverLap) {
                colSize += areaRange.getColdims().size();
            } else {
                colSize = areaRange.getColdims().size();
                insertCount = 0;
            }
            if (CollectionUtils.isEmpty(areaRange.getFloatInfos())) {
                continue;
            }
            Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            if (CollectionUtils.isEmpty(allFloatRows)) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter, getTemplateModel(),
                            this.getProcessId(), this.getProcessType(), getSpreadManager(), areaRange.getAreaRangeStart());
                    if (b) {
                        for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                            // Hidden row is the area's absolute top plus the float's row offset
                            // and step i, minus colSize, plus rows already inserted above. For
                            // example y=10, row_offset=2, i=0, colSize=3, insertCount=4 gives row
                            // 13.
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize+insertCount);
                        }
                    }
                }
                continue;

            }
            // Areas with no FloatRows entry are checked against the filter for all of their
            // template float rows without any insert shift.
            if (floatNumber.contains(areaRange.getAreaRangeStart())) {
                for (int i = 0; i < areaRange.getFloatInfos().size(); i++) {
                    MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(i);
                    if (floatSeq.contains(areaRange.getAreaRangeStart() + "#" + i)) {
                        for (FloatRows floatRow : allFloatRows) {
                            if (floatRow.getNumber().equals(areaRange.getAreaRangeStart()) && i == floatRow.getSeq()) {
                                if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {
                                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter, getTemplateModel(),
                                            this.getProcessId(), this.getProcessType(), getSpreadManager(), areaRange.getAreaRangeStart());
                                    if (b) {
                                        for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                            rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize+insertCount);
                                        }
                                    }
                                } else {
                                    // Compares actual float rows with the template span
                                    // (rowEnd_offset - row_offset, one less than the template row
                                    // count). Rows are inserted only when the actual count exceeds
                                    // that span.
                                    boolean needInsertRow = floatRow.getFloatRows().size() > (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset());

                                    if (floatInfo.getRangeType() == 0 && needInsertRow) {
                                        // For range type 0 the shift is actual rows minus span.
                                        // Range type 1 adds one less. With span 2 and 5 actual
                                        // rows, type 0 adds 3 and type 1 adds 2. Later floats and
                                        // areas are offset by this running total.
                                        insertCount += (floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()));
                                    } else if (floatInfo.getRangeType() == 1 && needInsertRow) {
                                        insertCount += (floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()) - 1);
                                    }

                                }
                            }
                        }
                    } else {
                        boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter, getTemplateModel(),
                                this.getProcessId(), this.getProcessType(), getSpreadManager(), areaRange.getAreaRangeStart());
                        if (b) {
                            for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize+insertCount);
                            }
                        }

                    }
                }

            } else {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter, getTemplateModel(),
                            this.getProcessId(), this.getProcessType(), getSpreadManager(), areaRange.getAreaRangeStart());
                    if (b) {
                        for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize+insertCount);
                        }
                    }
                }
            }

        }
        if (CollectionUtils.isNotEmpty(rowIndex)) {
            // Rows outside the current view area are kept in the page cache for later view areas.
            // The cache is rewritten only when any remain.
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)) {
                getPageCache().put("hiddenByTemplateFilter", JSONUtils.toString(rowIndex));
            }
            return collect;
        }
        return null;
    }

    /**
     * 模板式报表 简单报表 空合计浮动行是否隐藏
     */
    private Set<Integer> hiddenEmptyTotalFloatRow(List<FloatRows> allFloatRows, OlapQuerySync.ViewArea viewArea) {
        // Returns null when hiding is switched off or there is no view area.
        if (closeHiddenTotalEmptyRow()) return null;
        if (viewArea == null) return null;
        if (CollectionUtils.isEmpty(allFloatRows)) {
            String needHiddenRow = getPageCache().get("needHiddenRow");
            if (StringUtils.isEmpty(needHiddenRow)) {
                return null;
            }
            Set<Integer> rowIndex = JSONUtils.parse(needHiddenRow, Set.class);
            // This path consumes rows saved by an earlier call. The saved set is split into rows
            // shown now and rows still pending.
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)) {
                getPageCache().put("needHiddenRow", JSONUtils.toString(rowIndex));
            }
            return collect;
        }

        // Empty total rows are worked out only for a single area, or when
        // checkRowColOverlapOnAreas reports "col". Any other layout returns null.
        boolean colOverLap = this.getTemplateModel().getAreaRanges().size()==1 || "col".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
        if (!colOverLap) {
            return null;
        }
        //判断是不是总额 模板
        Map<String, Long> dimensionViews = Collections.emptyMap();
        if (getSpreadManager() != null) {
            dimensionViews = getSpreadManager().getDimemsionViews();
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(this.getModelId());
        boolean isTotalReport = false;
        // The report counts as a total report when any page dimension member is missing from the
        // model cache or is not a leaf.
        for (Map.Entry<String, PageViewDimMember> stringStringEntry : ebSpreadManager.getPageViewDims().entrySet()) {
            String dimNumber = stringStringEntry.getKey();
            String memNumber = stringStringEntry.getValue() != null ? stringStringEntry.getValue().getNumber() : null;
            Member member = modelCacheHelper.getMember(dimNumber, dimensionViews.get(dimNumber), memNumber);
            // A member not found in the cache is treated as non-leaf.
            boolean notLeaf = member == null || !member.isLeaf();
            if (notLeaf) {
                isTotalReport = true;
                break;
            }
        }
        // A report with only leaf page members still qualifies if every float info in every area
        // has range type 1. Otherwise nothing is hidden.
        if (!isTotalReport) {
            boolean isAllTotalRow = true;
            for (IMultiAreaSetting areaRange : this.getTemplateModel().getAreaRanges()) {
                if (!isAllTotalRow)
                    break;
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    if (1 != (floatInfo.getRangeType())) {
                        isAllTotalRow = false;
                        break;
                    }
                }
            }
            if (!isAllTotalRow) {
                return null;
            }
        }

        // 1.找到常量所在单元格
        // 2.找到浮动行所在区域
        // 3.浮动行的类型为包含
        // 4.浮动行实际插入的行数为0
        int colSize = 0;
        int insertCount = 0;
        Set<Integer> rowIndex = new HashSet<>(16);

        Set<String> floatNumber = allFloatRows.stream().map(FloatRows::getNumber).collect(Collectors.toSet());
        Set<String> floatSeq = allFloatRows.stream().map(x -> x.getNumber() + "#" + x.getSeq()).collect(Collectors.toSet());

        for (IMultiAreaSetting areaRange : this.getTemplateModel().getAreaRanges()) {
            colSize += areaRange.getColdims().size();
            if (CollectionUtils.isEmpty(areaRange.getFloatInfos())) {
                continue;
            }
            // Areas with fewer than two float infos never add rows here, though their insertCount
            // and colSize still advance.
            boolean onlyOneFloatInfos = areaRange.getFloatInfos().size() < 2;
            Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            if (CollectionUtils.isEmpty(allFloatRows)) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                        if (!onlyOneFloatInfos) {
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
                continue;

            }
            if (floatNumber.contains(areaRange.getAreaRangeStart())) {
                for (int i = 0; i < areaRange.getFloatInfos().size(); i++) {
                    MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(i);
                    if (floatSeq.contains(areaRange.getAreaRangeStart() + "#" + i)) {
                        for (FloatRows floatRow : allFloatRows) {
                            if (floatRow.getNumber().equals(areaRange.getAreaRangeStart()) && i == floatRow.getSeq()) {
                                if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {
                                    for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                        if (!onlyOneFloatInfos) {
                                            rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                        }
                                    }
                                } else {
                                    boolean needInsertRow = floatRow.getFloatRows().size() > (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset());
                                    if (!needInsertRow) {
                                        // When the actual rows fit inside the template span, only
                                        // the unused template rows are hidden. With span 2 and 1
                                        // actual row, steps 1 and 2 are hidden. continue skips the
                                        // insertCount update, so no shift is recorded.
                                        for (int j = floatRow.getFloatRows().size(); j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                            if (!onlyOneFloatInfos) {
                                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                            }
                                        }
                                        continue;
                                    }

                                    if (floatInfo.getRangeType() == 0 && needInsertRow) {
                                        if (!onlyOneFloatInfos) {
                                            // For range type 0 with inserted rows, the row
                                            // directly after the last actual row is hidden. This
                                            // happens before insertCount grows, so it uses the
                                            // shift from earlier floats only.
                                            rowIndex.add(absolutePosPoint.y + (floatRow.getFloatRows().size()) + floatInfo.getRow_offset() + insertCount - colSize);
                                        }
                                        insertCount += (floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()));
                                    } else if (floatInfo.getRangeType() == 1 && needInsertRow) {
                                        insertCount += (floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()) - 1);
                                    }

                                }
                            }
                        }
                    } else {
                        for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                            if (!onlyOneFloatInfos) {
                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                            }
                        }
                    }
                }

            } else {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                        if (!onlyOneFloatInfos) {
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(rowIndex)) {
            // Same split as the cached path: rows in view are returned and the rest are saved
            // under "needHiddenRow".
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)) {
                getPageCache().put("needHiddenRow", JSONUtils.toString(rowIndex));
            }
            return collect;
        }
        return null;

    }

    private void memPermStyleControl(OlapQuerySync.ViewArea nowViewArea) {
        // Permission styling is skipped while the page cache flag "spreadLockContextIsStop" is
        // "true".
        if ("true".equals(getPageCache().get("spreadLockContextIsStop"))) {
            return;
        }
        FixSpreadStyleControlContext fixSpreadStyleControlContext = getFixSpreadStyleControlContext();
        // Styles are applied to the current view area and the rows already refreshed.
        MemPermStyleController styleController = new MemPermStyleController(nowViewArea, getRefreshedRows());
        styleController.controlFix(fixSpreadStyleControlContext);
        getspreadContainer().setCellStyle(fixSpreadStyleControlContext.getAreasStyles());
    }



}
