package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Report view plugin for a fixed report. It handles sorting by header dimensions, opens the
 * adjustment page for the selected cells, and finishes a save after the user answers the repeat or
 * sort confirmation.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,
        ApproveBillEditSupport {

    /**
     * 模板数据模型
     */
    protected ITemplateModel templateModel = null;

    private Log logger = LogFactory.getLog(FixReportProcess.class);

    /**
     * 获取当前选中区域的左上角单元格对应的区域行列维度
     *
     * @param isCustom 是否自定义排序
     * @return 区域索引与排序维度列表，选中区域无效时返回null
     */
    private Map<String, Object> getSortDimnumber(boolean isCustom) {
        SpreadSelector spreadSelector = getSpreadSelector();
        AreaInfo areaInfo = null;
        // Only the top-left cell of the selection picks the area. No selector, no spread manager,
        // or no area at that cell gives null, and callers then do nothing.
        if (spreadSelector == null || getSpreadManager() == null ||
                (areaInfo = getSpreadManager().getAreaInfoByRowCol(
                        spreadSelector.getStartRow(), spreadSelector.getStartCol())) == null) {
            return null;
        }
        // A negative relative row or column means the cell is not inside the area's grid, so there
        // is nothing to sort.
        if (areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return null;
        }
        List<String> sortDimnumberList = new ArrayList<>(16);
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        int rowPropetyCount = 0;
        int colPropetyCount = 0;
        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
        if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
            rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
            colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
        }
        // When floatonWhere is 0, only the row-header columns count. These are the row partition
        // dimensions plus their property columns. For example, with 2 row dimensions and 1
        // property column, relative columns 0 to 2 qualify.
        if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {
            if (areaInfo.getRelativecol() < areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount) {
                if (isCustom) {
                    sortDimnumberList.addAll(rowDimIndex.keySet());
                } else {
                    // This is the width minus one, so a single selected column gives 0 and the
                    // loop runs once. A selection whose end is before its start gives an empty
                    // list.
                    int selectColCount = spreadSelector.getEndCol() - spreadSelector.getStartCol();
                    if (selectColCount >= 0) {
                        for (int i = 0; i <= selectColCount; i++) {
                            ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet()
                                    .getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol() + i);
                            // Positions with no cell in the data sheet add no dimension.
                            if (cell != null) {
                                String dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol() + i);
                                sortDimnumberList.add(dimnumber);
                            }
                        }
                    }
                }


            }
        } else {
            // Only floatonWhere 1 uses column headers. Any other value leaves dimList empty, but
            // the map is still returned.
            if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1 &&
                    areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount) {
                if (isCustom) {
                    sortDimnumberList.addAll(colDimIndex.keySet());
                } else {
                    int selectrowCount = spreadSelector.getEndRow() - spreadSelector.getStartRow();
                    if (selectrowCount >= 0) {
                        for (int i = 0; i <= selectrowCount; i++) {
                            ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet()
                                    .getECellNotAdd(areaInfo.getRelativerow() + i, areaInfo.getRelativecol());
                            if (cell != null) {
                                String dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow() + i);
                                sortDimnumberList.add(dimnumber);
                            }
                        }
                    }
                }
            }
        }
        // The map always has exactly two entries. Callers check the size and treat an empty
        // dimList as "nothing to sort".
        Map<String, Object> sortMap = new HashMap<>(2);
        sortMap.put("areaIndex", areaInfo.getMultiAreaManager().getAreaIndex());
        sortMap.put("dimList", sortDimnumberList);
        return sortMap;
    }

    /**
     * 自定义排序
     *
     * @param param
     */
    public void orderByCustom(Object param) {
        Map<String, Object> sortMap = this.getSortDimnumber(true);
        if (sortMap == null || sortMap.size() != 2 || CollectionUtils.isEmpty((List<String>) sortMap.get("dimList"))) {
            return;
        }
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_report_customsort");
        form.getOpenStyle().setShowType(ShowType.Floating);
        // The result of the sort form is handled by the parent plugin under the "customSort"
        // callback id.
        CloseCallBack closeCallBack = new CloseCallBack(this.parentPlugin, "customSort");
        form.setCloseCallBack(closeCallBack);
        String historyInfo = this.getPageCache().get(getSortInfoKey());
        //历史设置公共排序，找出本高级区域的自定义排序信息结构
        if (StringUtils.isNotEmpty(historyInfo)) {
            Map<String, List<Map<String, Object>>> sortInfoMap = SerializationUtils.fromJsonString(historyInfo, Map.class);
            // Saved sort info is keyed by area index. Only entries flagged custom are passed to
            // the form, ordered by their index.
            List<Map<String, Object>> sortInfo = sortInfoMap.get(sortMap.get("areaIndex"));
            if (CollectionUtils.isNotEmpty(sortInfo)) {
                List<Map<String, Object>> temp = new ArrayList<>(sortInfo.size());
                for (Map<String, Object> map : sortInfo) {
                    if (map.containsKey("custom") && (boolean) map.get("custom")){
                        temp.add(map);
                    }
                }
                if (temp.size() > 0) {
                    //排序
                    temp.sort((a, b) -> {
                        return Integer.compare((int) a.get("index"), (int) b.get("index"));
                    });
                    form.setCustomParam("historyInfo", SerializationUtils.toJsonString(temp));
                }
            }
        }
        form.setCustomParam("sortMap", SerializationUtils.toJsonString(sortMap));
        form.setCustomParam("modelid", getModelId());
        form.setCaption(ResManager.loadKDString("排序设置", "FixReportProcess_33", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(form);
    }

    /**
     * 维度排序 降序
     *
     * @param param
     */
    public void orderByDesc(Object param) {
        Map<String, Object> sortMap = this.getSortDimnumber(false);
        String sortInfo = this.getPageCache().get(getSortInfoKey());
        //本层级获取到了排序信息，则配置排序信息，刷新
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List<String>) sortMap.get("dimList");
            String areaIndex = (String) sortMap.get("areaIndex");
            if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
                //创建 降序排列的排序信息
                List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());
                for (int i = 0; i < dimList.size(); i++) {
                    // One entry per selected dimension, in selection order; i is its sort
                    // position.
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("1", "0", i, dimList.get(i), false);
                    sortDtoList.add(temp);
                }
                //如果之前有信息，则合并，本区域的排序信息被覆盖
                if (StringUtils.isNotEmpty(sortInfo)) {
                    // Only this area's entry is replaced. Sort settings of other areas in the
                    // cache stay as they were.
                    Map<String, List<FixReportSortDiminfoDto>> map = SerializationUtils.fromJsonString(sortInfo, Map.class);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                } else {
                    Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                }
                // The refresh runs after the cache is written, so it reads the new sort settings.
                refreshBySortChange();
            }
        }
    }

    /**
     * Opens the page in record mode. This skips the parent organisation check and the per-cell
     * adjust checks.
     */
    public void openAdjuestmementLogPage(Object param) {
        showAdjustTrialPage(true, true);
    }

    public void showAdjustTrialPage(boolean isExecCheck, boolean isRecord) {
        try {
            Long modelId = getModelId();
            // 查看调整记录时不校验上级组织
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            // When there is no template info, the template id passed to the check is 0.
            if (!isRecord &&
                    ApproveOptimization.getInstance().isParentEntityInApprove(getView(), templateBaseInfo != null ? templateBaseInfo.getId().longValue() : 0L, modelId)) {
                throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许审批调整。", "Fn_25", "epm-eb-formplugin", new Object[0]));
            }
            FormShowParameter parameter = new FormShowParameter();
            if (isExecCheck) {
                //加载动态维度的参数
                ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, getTemplateModel());
                parameter.setCustomParam("reportProcessId", getProcessId());
                //设置审批单ID
                Long approveBillId = this.getApproveBillId();
                // The page has no approval bill id, so it is looked up through the report process.
                if (IDUtils.isNull(approveBillId)) {
                    approveBillId = getApproveBillIdByReportProcessId(getProcessId());
                }
                parameter.setCustomParam("approveBillId", approveBillId);
                parameter.setCustomParam("taskApproveBill", approveBillId);
                // Validation failures thrown here are caught below and shown as a tip, and the
                // page is not opened.
                loadTableData(parameter, isRecord);
            }
            // The page belongs to the parent plugin when there is one, otherwise to this plugin.
            visitNewPage(parameter, isRecord, (parentPlugin == null) ? this : parentPlugin);
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /*收集选中单元格的维度数据，校验后写入调整页面参数*/
    private void loadTableData(FormShowParameter parameter, boolean isRecord) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long modelId = getSpreadManager().getModelobj().getId();
        Long bizModelId = 0L;
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            bizModelId = templateBaseInfo.getBizModel();
            datasetId = templateBaseInfo.getDatasetID();
        }

        // The selection bounds are inclusive on both ends.
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();
        List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
        List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
        AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
        Set<String> rowSet = new LinkedHashSet<>(10);
        Set<String> colSet = new LinkedHashSet<>(10);
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(i, j);
                // This is the prefix that names the current cell in every error. After the loop it
                // still holds the last visited cell, and that is the cell the relation error below
                // names.
                indexName = BasedataUtil.loadIndexName(j,i) + ":";
                if (areaInfo == null || areaInfo.getMultiAreaManager() == null) {
                    throw new KDBizException(indexName + ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin", new Object[0]));
                }
                List<String> rowpartitionDims = areaInfo.getMultiAreaManager().getRowpartitionDims();
                // Row and column member lookups use offsets from the area's start, not sheet
                // positions.
                Map<String, CellDimMember> rowpartitionDimMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(i - areaInfo.getRow_start());
                if (rowpartitionDims == null || rowpartitionDims.size() == 0 || rowpartitionDimMems == null || rowpartitionDimMems.isEmpty()) {
                    throw new KDBizException(indexName + ResManager.loadKDString("缺少行维数据", "FixReportProcess_18", "epm-eb-formplugin", new Object[0]));
                }
                List<String> colpartitionDims = areaInfo.getMultiAreaManager().getColpartitionDims();
                Map<String, CellDimMember> colpartitionDimMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(j - areaInfo.getCol_start());
                if (colpartitionDims == null || colpartitionDims.size() == 0 || colpartitionDimMems == null || colpartitionDimMems.isEmpty()) {
                    throw new KDBizException(indexName + ResManager.loadKDString("缺少列维数据", "FixReportProcess_17", "epm-eb-formplugin", new Object[0]));
                }
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                if (dimenData == null || dimenData.isEmpty()) {
                    String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin", new Object[0]);
                    throw new KDBizException(indexName + msg);
                }
                Map<String, Long> dimemsionViews = templateModel.getDimensionView();
                Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMapFix(dimemsionViews, dimenData, modelCacheHelper, areaInfo.getMultiAreaManager().getAreaIndex());
                if (!isRecord) {
                    //查看调整记录时，不需要对单元格进行校验
                    try {
                        ReportAdjustUtils.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, dimenData, adjustParam, getSpreadManager().getReportProcessId());
                        //维度之间不存在父子关系
                        ReportAdjustUtils.checkDimsRelation(getView(), modelCacheHelper, dimenData, getSpreadManager());
                    } catch (KDBizException e) {
                        // The check's message is re-thrown with the cell prefix so the user sees
                        // which cell failed.
                        throw new KDBizException(indexName + e.getMessage());
                    }
                }

                selectedDimensions.add(dimenData);
                selectedDimViewMap.add(dimViewMap);
                // Linked sets keep first-seen order and drop dimensions repeated across cells.
                rowSet.addAll(rowpartitionDims);
                colSet.addAll(colpartitionDims);
            }
        }
        // Parent/child relations between cells can only be checked once all cells are collected.
        // In record mode this check is skipped.
        if (!isRecord && AdjustServiceHelper.hasRelationShip(modelId, selectedDimensions, templateModel.getDimensionView())) {
            String fn9 = ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。", "Fn_9", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(indexName + fn9);
        }
        Map<String, List<String>> rowAndCol = new HashMap<>(16);
        rowAndCol.put("cols", new ArrayList<>(colSet));
        rowAndCol.put("rows", new ArrayList<>(rowSet));
        // When trylocks returns true, the locks gathered through addLockKey are released and the
        // parameter gets no adjustment data.
        if (!isRecord && ReportAdjustUtils.trylocks(modelId, selectedDimensions, selectedDimViewMap, this::addLockKey)) {
            ReportAdjustUtils.unlock(dLockList);
            return;
        }
        ReportAdjustUtils.dealAdjustParameter(parameter, selectedDimensions, selectedDimViewMap, rowAndCol, getDataUnit());
    }

    /**
     * The cache key joins the dataset id, the page-view member numbers run together, the row and
     * the column. For example, dataset 5, members "A" and "B", and cell (3,4) give "5_AB_3_4". An
     * empty cached map is rebuilt from the cell and stored again.
     */
    public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
        String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
        Map<String, String> dimenData = (Map) cacheDimenData.get(join);
        if (dimenData == null || dimenData.size() == 0) {
            dimenData = getMemberMapByCell(i, j);
            cacheDimenData.put(join, dimenData);
        }
        return dimenData;
    }

    private String repeatConfirmAction = "";

    //保存后是否刷新表格
    private boolean needRefreshSpread = true;

    /**
     * Set by callers through its setter.
     */
    private boolean needCheckRepeatAndComplete = false;

    public void setRepeatConfirmAction(String repeatConfirmAction) {
        this.repeatConfirmAction = repeatConfirmAction;
    }

    public void setNeedRefreshSpread(boolean needRefreshSpread) {
        this.needRefreshSpread = needRefreshSpread;
    }

    public void setNeedCheckRepeatAndComplete(boolean needCheckRepeatAndComplete) {
        this.needCheckRepeatAndComplete = needCheckRepeatAndComplete;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        logger.info("FixReportProcess.confirmCallBack {}", key);
        // Cancel restores the cell styles saved before the prompt and drops pending float rows.
        // Yes saves float rows first, then the cell data. Any other answer does nothing.
        if ("repeat_confirm".equals(key)) {
            //恢复样式
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            //终止保存
            if (result.getValue() == MessageBoxResult.Cancel.getValue()) {
                //获取缓存中得样式
                String areaStyleListStr = this.getView().getPageCache().get("areaStyleListCacheKey");
                //缓存中无样式
                if (StringUtils.isEmpty(areaStyleListStr)) {
                    return;
                }
                List<AreasStyle> areasStyleList = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(areaStyleListStr);
                // The cached styles are removed once applied, so a later cancel cannot reapply
                // them.
                this.getView().getPageCache().remove("areaStyleListCacheKey");
                spreadContainer.setCellStyle(areasStyleList);
                //如果是浮动数据，去除缓存
                this.getPageCache().remove("floatMembers");
                //选中确定，继续保存
            } else if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                //浮动数据保存
                String floatMembers = this.getPageCache().get("floatMembers");
                if (StringUtils.isNotEmpty(floatMembers)) {
                    List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils.deSerializeFromBase64(floatMembers);
                    saveFloatInfo(floatRows);
                }
                // Float rows are saved before the cell data.
                confirmSave();
            }
        } else if ("confirmSort".equals(key)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                super.saveReportData();
                //刷新界面
                refreshSperadView();
            } else {
                //清除修改标记
                this.setModified(false);
                //刷新界面
                refreshSperadView();
            }
        }
    }

    private void confirmSave() {
        // These are the cells that were cached under this key before the repeat prompt was shown.
        Map<String, List<BGCell>> partitionDatas =
                (Map) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("repeat_cells_CacheKey"));
        try {
            Long approveBillId = this.getApproveBillId();
            if (IDUtils.isNull(approveBillId)) {
                approveBillId = getApproveBillIdByReportProcessId(getProcessId());
            }
            RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getProcessId(), approveBillId);
            List<AdjustSaveDto> saveCaches = AdjustRecordCacheHelper.getAdjustRecordCache(getView().getPageId() + "#" + getProcessId());
            //是否走调整记录的方式
            if (CommonUtils.approveAdjust(getModelId()) && (processRejectStatus.getCanAdjust() ||
            BgTaskStateEnum.INCOMPLETE.getNumber().equals(getPageCache().get("current_report_status")) && !saveCaches.isEmpty())) {
                this.saveAdjust(saveCaches);
            } else {//公共保存
                // Otherwise the cached cells go straight to OLAP.
                saveToOlap(partitionDatas);
            }
            //清空调整记录缓存
            AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + getProcessId());
        } catch (Exception e) {
            logger.error(e);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
            writeLog(null, "save", opNameBridge, opDescBridge, null);
            throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin",
                    new Object[]{ThrowableHelper.getMessage(e)}));
        }
        // Callers can turn this refresh off through setNeedRefreshSpread.
        if (needRefreshSpread) {
            refreshSpreadAfterSave();
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
    }

    public void quickAddNew(Object param) {
        // Does nothing unless param is a map whose "cell" entry is itself a map.
        if (param instanceof Map && ((Map) param).get("cell") instanceof Map) {
            Map cell = (Map) (((Map) param).get("cell"));
            doQuickAddNew(cell);
        }
    }
}
