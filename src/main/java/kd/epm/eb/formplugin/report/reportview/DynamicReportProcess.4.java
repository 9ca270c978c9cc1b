package kd.epm.eb.formplugin.report.reportview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表执行界面
 *
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport,
        ApproveBillEditSupport {

    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);

    /**
     * Row index mapped to its locked column indexes. isLockedCell reads it, and cells listed here
     * are left out of the save.
     */
    private Map<Integer, Set<Integer>> lockedKeys = new LinkedHashMap<>();


    @Override
    public boolean beginSaveReportData() {
        try {
            BgTemplate bgTemplate = getTemplateBaseInfo();
            //存入traceInfo
            OlapTraceServiceHelper.setTraceOpInfo(bgTemplate == null ? "" : bgTemplate.getNumber());
            // Lock state is resolved before the whole-page check and before doSaveReportData,
            // which skips cells through isLockedCell.
            resolveSpreadLock();
            // When the whole page is locked nothing is sent for saving, but the save log and
            // success notification below still run.
            if (wholePageIsLocked()) {
                logger.info("wholePageIsLocked " + getProcessId());
            } else {
                IEbSpreadManager ebSpreadManager = getSpreadManager();
                Map<String, String> pageViewMemberMap = new HashMap<>(16);
                for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                    pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                }
                doSaveReportData(pageViewMemberMap);
            }
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("报表%1保存成功。", "DynamicReportProcess_9", "epm-eb-formplugin");
            writeLog(bgTemplate == null ? null : bgTemplate.getNumber(), "save",
                    opNameBridge, opDescBridge, new String[]{bgTemplate == null ? "" : bgTemplate.getName()});
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DynamicReportProcess_7",
                    "epm-eb-formplugin", new Object[0]));
        } catch (KDBizException e) {
            // EB070001 is the code raised below in doSaveReportData when adjusted cells are in a
            // parent/child relation. It is shown as a tip and returns false without the failure
            // log, so the adjustment cache and delete marks stay for another try.
            if (e.getErrorCode().getCode().equals("EB070001")) {
                getView().showTipNotification(e.getMessage());
                return false;
            }
            // Any other business error is logged, written as a failed save and rethrown with the
            // cause's message. Exceptions that are not KDBizException pass through without this
            // logging.
            logger.error(e);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "DynamicReportProcess_10", "epm-eb-formplugin");
            writeLog(null, "save", opNameBridge, opDescBridge, null);
            throw new KDBizException(ResManager.loadResFormat("Olap保存失败。%1。", "DynamicReportProcess_11_repair", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(e)}));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {

        BgTemplate templateBaseInfo = getTemplateModel().getTemplateBaseInfo();

        BigDecimal unit = null;
        BigDecimal templateUnit = OlapQuerySync.getDataUnit(templateBaseInfo.getDataunit());
        Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());

        IEbSpreadManager ebSpreadManager = getSpreadManager();

        Long modelId = ebSpreadManager.getModelobj().getId();
        Long datasetId = templateBaseInfo.getDatasetID();
        Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = templateBaseInfo.getId();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        // Only the first sheet is read for saving.
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
        List<Integer> hiddenRow = new ArrayList<>(16);
        List<Integer> hiddenCol = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(hiddenInfo)) {
            // The hidden info holds "row" and "col" index lists. Hidden rows and columns are left
            // out of the save.
            Map<String, List<Integer>> map = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
            if (CollectionUtils.isNotEmpty(map.get("row"))) {
                hiddenRow = map.get("row");
            }
            if (CollectionUtils.isNotEmpty(map.get("col"))) {
                hiddenCol = map.get("col");
            }
        }

        Map<String, List<BGCell>> partitionCells = new LinkedHashMap(10);
        Map<String, BGCell> cellMap = new HashMap<>(128);
        // Both row and column loops include the real maximum index.
        for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
            Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if (rowdims == null || rowdims.size() == 0 || hiddenRow.contains(row)) {
                continue;
            }
            for (int col = sheet.getValueAreaColStart(); col <= sheet.getRealMaxCols(); col++) {
                Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
                if (coldims == null || coldims.size() == 0 || hiddenCol.contains(col)) {
                    continue;
                }
                ECell cell = sheet.getECellNotAdd(row, col);
                // A cell marked for deletion is kept even when it is empty or missing, so a null
                // value is sent for it.
                boolean isdelete = ebSpreadManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
                if (!isdelete && (cell == null || cell.getValue() == null)) {
                    continue;
                }

                // Locked cells are skipped only after the empty check, so a locked cell that is
                // deleted and empty is skipped too.
                if (isLockedCell(row, col)) {
                    continue;
                }
                String rowPartition = "";
                String colPartition = "";
                // Each cell gets its own copy of the page-view members, because row and column
                // members are added to it next.
                BGCell data = new BGCell(new HashMap(pageViewMemberMap));
                String metricNumber = null;
                // Row members go in first and column members second, so a column member with the
                // same dimension key wins. The metric number and the partitions come from the last
                // matching entry.
                for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                    CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                    if (cellDimMember instanceof MetricCellDimMember) {
                        metricNumber = String.valueOf(cellDimMember.getDimMemberNumber());
                    }
                    data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                    rowPartition = cellDimMember.getPartition();
                }

                for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                    CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                    if (cellDimMember instanceof MetricCellDimMember) {
                        metricNumber = String.valueOf(cellDimMember.getDimMemberNumber());
                    }
                    data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                    colPartition = cellDimMember.getPartition();
                }
                // Cells are grouped by row and column partition. The "@" here is split on again
                // when the save requests are built.
                List<BGCell> cells = partitionCells.computeIfAbsent(rowPartition + "@" + colPartition, k -> new ArrayList<>(16));
                Object value = cell != null ? cell.getValue() : null;
                // Shown numbers are scaled by the data unit before saving. A metric's own unit
                // replaces the template unit when its flag is FALSE and its unit is set. For
                // example, 12.5 shown with unit 10000 is saved as 125000. Non-numeric values are
                // saved unchanged.
                if (value instanceof BigDecimal) {//数据需要反算一下
                    unit = templateUnit;
                    Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
                    if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
                        unit = unitSetting.p2;
                    }
                    if (unit != null) {
                        value = ((BigDecimal) value).multiply(unit);
                    }
                }
                data.setValue(value);

                if (cell != null) {
                    // The "ut" user object carries the cell's update time, which the duplicate
                    // check compares.
                    data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                }
                // Two sheet positions can map to the same dimension key, so the newest update time
                // decides. A cell older than one already seen takes over that one's value and
                // time. A newer cell replaces the map entry. On equal times nothing changes.
                String cellKey = data.getKey2(dimensions);
                BGCell otherCell = cellMap.computeIfAbsent(cellKey, k -> {
                    return data;
                });
                if (otherCell.getUpdateTime() > data.getUpdateTime()) {
                    data.setValue(otherCell.getValue());
                    data.setUpdateTime(otherCell.getUpdateTime());
                } else if (otherCell.getUpdateTime() < data.getUpdateTime()) {
                    cellMap.put(cellKey, data);
                }
                cells.add(data);
            }
        }
        // map到数据中心保存
        putInSaveDataContext(templateBaseInfo);
        // One save request is built for each row/column partition pair, in sheet order, with
        // dimension view ids from both partitions. Empty groups are dropped.
        List<SaveRequest> saveRequestList = partitionCells.entrySet().stream()
                .map(entry -> {
                    String[] partition = entry.getKey().split("@");
                    String rowPart = partition[0];
                    String colPart = partition[1];
                    List<BGCell> cells = entry.getValue();
                    if (CollectionUtils.isEmpty(cells)) {
                        return null;
                    }
                    Map<String, Long> viewMap = new HashMap<>(20);
                    viewMap.putAll(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(),
                            rowPart));
                    viewMap.putAll(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(),
                            colPart));
                    // Hook for subclasses to adjust the cells before they are sent. It does
                    // nothing here.
                    getCells(cells);
                    SaveRequest saveRequest = new SaveRequest(modelId, datasetId, cells, viewMap);
                    return saveRequest;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        //获取审批流实例
        Long approveBillId = this.getApproveBillId();
        // With no approval bill on the page, the bill is looked up through the report process.
        if (IDUtils.isNull(approveBillId)) {
            // 获取不到尝试从任务获取
            approveBillId = this.getApproveBillIdByReportProcessId(getProcessId());
        }
        RejectStatus processRejectStatus = ApproveUtils.getInstance()
                .getProcessRejectStatus(this.getProcessId(), approveBillId);

        // In the adjust branch, saveRequestList is not sent to OLAP; only the cached adjustment
        // records are saved. If that cache is empty, nothing is saved.
        Boolean hasAdjDatas = Boolean.FALSE;
        // 可调整时保存调整记录，否则直接保存到olap
        if (CommonUtils.approveAdjust(this.getModelId())
                && (processRejectStatus.getCanAdjust() ||
                BgTaskStateEnum.INCOMPLETE.getNumber().equals(this.getPageCache().get("current_report_status")))) {
            //获取缓存
            List<AdjustSaveDto> saveCaches = AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + getProcessId());
            if (saveCaches != null && !saveCaches.isEmpty()) {

                List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
                for (AdjustSaveDto saveCach : saveCaches) {
                    String posStr = saveCach.getPosStr();
                    // Adjustment entries without a cell position are ignored in the relation
                    // check.
                    if (StringUtils.isEmpty(posStr)) continue;
                    Point point = ExcelUtils.pos2Point(posStr);
                    // point.y is the row and point.x is the column.
                    Map<String, String> dimenData = getDimenDataLocalCache(datasetId, point.y, point.x);
                    selectedDimensions.add(dimenData);
                }

                // This throws before the cache is cleared, so the cached adjustments survive and
                // the user sees a tip.
                if (AdjustServiceHelper.hasRelationShip(ebSpreadManager.getModelobj().getId(), selectedDimensions, ebSpreadManager.getDimemsionViews())) {
                    throw new KDBizException(new ErrorCode("EB070001", ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。", "Fn_9", "epm-eb-formplugin", new Object[0])), new Object[0]);
                }

                hasAdjDatas = Boolean.TRUE;

                AdjustRecordHelper.saveAdjusts(saveCaches, this.getTemplateModel(), this.getSpreadManager(),
                        this.getModelCacheHelper(), this);

                try {

                    // The parent page is notified only when an adjust page model has been cached
                    // for this process.
                    if (this.getPageCache().get("adjPageModel_" + this.getProcessId()) != null) {

                        IFormPlugin parentPlugin = this.getParentPlugin();
                        String json = null;
                        if (parentPlugin instanceof BgTaskExecutePlugin) {
                            ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
                            json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                        } else if (parentPlugin instanceof ReportPreparationListPlugin) {
                            ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
                            json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                        }

                        AdjustRecordParam adjustRecordParam = null;
                        if (json != null) {
                            Map<String, String> pageJson = JSONUtils.parse(json, HashMap.class);
                            Map<String, String> rowColMaps = new HashMap<>();
                            adjustRecordParam = AdjustRecordHelper.buildAdjParam(
                                    this, pageJson.get("pageModel"), "true".equals(pageJson.get("isShowAll")), rowColMaps
                            );
                        }

                        CommandParam cmd = new CommandParam("bgm_rptpreparation",
                                "eb_adjustrecord",
                                "afterSave",
                                new Object[]{adjustRecordParam, pageViewMemberMap});

                        sendMsg(this.getView(), cmd);
                    }


                } catch (Exception e) {
                }
            }
        } else {
            if (CollectionUtils.isNotEmpty(saveRequestList)) {
                OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId,
                        ebSpreadManager.getAlldimensionWithMembers()), saveRequestList);
            }
        }
        // This runs only after a save without exceptions. The adjustment cache, delete marks and
        // changed flag are reset together.
        AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + this.getProcessId());

        getSpreadManager().getToDeleteData().clear();
        getSpreadManager().getEbook().getSheet(0).setIsdatachanged(false);

        return true;
    }

    protected boolean isLockedCell(int row, int col) {
        Set<Integer> cols = this.lockedKeys.get(row);
        return cols != null && cols.contains(col);
    }

    protected void getCells(List<BGCell> cells) {
    }


    @Override
    public void virtualModelCallBack(Object dataInfo) {
        try {
            if (dataInfo instanceof LinkedHashMap) {
                // 判断和控件的类型，是可以正常显示的话，才进行
                ISheet syncSheetValue = getSyncSheetValue();
                if (syncSheetValue == null) {
                    // The callback carries the visible area as topRow, bottomRow, leftCol and
                    // rightCol.
                    LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) ((LinkedHashMap<?, ?>) dataInfo).get("data");
                    String prevTopRow = (String) this.getPageCache().get("prevTopRow");
                    Integer topRow = data.get("topRow");
                    boolean isUpScore = false;
                    if (StringUtils.isNotEmpty(prevTopRow)) {
                        int preIndex = Integer.parseInt(prevTopRow);
                        // The view is treated as scrolling up when the top row is above the
                        // previous one. On the first callback there is no previous row, so this
                        // stays false.
                        isUpScore = topRow < preIndex;
                    }
                    OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"),
                            data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
                    // The last visible area is cached even when the method returns early below.
                    cacheLastViewArea(viewArea);
                    OlapQuerySync.ViewArea viewArea1 = this.viewAreaToRefresh(viewArea, isUpScore);
                    // When there is nothing to refresh, the remembered top row is left unchanged.
                    if (viewArea1 == null || isViewDataRefreshed(viewArea)) {
                        return;
                    }
                    if (getSpreadManager() == null) {
                        return; //还未数据初始化
                    }
                    // The start row of the refreshed area is kept for the next scroll-direction
                    // check.
                    this.getPageCache().put("prevTopRow", viewArea1.getStartrow() + "");
                    this.removeRemarkCol();
                    this.refreshCellData(false, viewArea1, false);
                    hideDisableMemberEmptyRowCols();
                } else {
                    senSyncDataIntoView(syncSheetValue, getSyncSheetUnit());
                }
                this.updateCellColorByExamineCheckResult(Collections.emptyList(), Collections.emptyMap());
                this.setRemarkColStyle("remarkColRel" + this.getProcessId());
                this.updateCellColorByVersionConstrast(null, false);
            }
        } catch (Exception ex) {
            logger.error(ex);
            if (ex instanceof KDBizException) {
                KDBizException _ex = (KDBizException) ex;
                String errorCode = _ex.getErrorCode().getCode();
                // Errors with codes starting with EB04 show their own message. Other errors show
                // the message from ThrowableHelper.
                if (errorCode != null && errorCode.startsWith("EB04")) {
                    this.getView().showErrorNotification(ex.getMessage());
                    return;
                } else {
                    this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
                }
            } else {
                this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
            }
        }
    }

    private void senSyncDataIntoView(ISheet syncSheetValue, String syncSheetUnit) {
        // Synced values are converted first when they were read in another data unit.
        if (!this.getDataUnit().equals(syncSheetUnit)) {
            refreshDataWhenUnitChange(syncSheetValue, syncSheetUnit, this.getDataUnit(), false);
        }
        ISheet now_sheet = getSpreadManager().getEbook().getSheet(0);
        Set<Integer> refreshRows = this.getRefreshedRows();
        List<Map<String, Object>> parameters = new ArrayList<>(16);
        // Rows already refreshed keep their current content. Here the upper bound is exclusive.
        for (int row = now_sheet.getValueAreaRowStart(); row < now_sheet.getRealMaxRows(); row++) {
            if (!refreshRows.contains(row)) {
                now_sheet.setRow(row, syncSheetValue.getRow(row));
                for (int col = now_sheet.getValueAreaColStart(); col < now_sheet.getRealMaxCols(); col++) {
                    ECell sync_cell = syncSheetValue.getECellNotAdd(row, col);
                    if (sync_cell == null || sync_cell.getValue() == null) {
                        continue;
                    }
                    packageCells(parameters, sync_cell);
                }
            }
        }
        // The whole value area is then marked refreshed, so later scroll callbacks do not reload
        // it.
        cacheRefreshRows(new OlapQuerySync.ViewArea(now_sheet.getValueAreaRowStart(), now_sheet.getRealMaxRows(),
                now_sheet.getValueAreaColStart(), now_sheet.getRealMaxCols(), now_sheet));
        cacheSpreadManager();
        this.clearSyncData();
        this.syncAllDataFinished();
        // Virtual mode is switched off once all data has been synced.
        setVirtualMode(false);
        // The client is updated only when at least one synced cell has a value.
        if (parameters.size() > 0) {
            this.getspreadContainer().updateCellValue(parameters);
        }

    }

    private void syncAllDataFinished() {
        this.getPageCache().put("syncAllDataFinished", "1");
    }

    /**
     * Each entry holds the row, column and value under the spread's R, C and V keys.
     */
    private void packageCells(List<Map<String, Object>> parameters, ECell cell) {
        Map<String, Object> valMap = new HashMap<>(3);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
        parameters.add(valMap);
    }

}
