package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * Report view plugin for dynamic reports: cell value and F7 updates, column auto-fit,
 * member lookup by cell, cell tags and comments, period distribution, cell clicks,
 * and adjustment pages.
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener,ITemplateModelSupport
        ,ISpreadRightClickSupport, ApproveBillEditSupport {

    private ITemplateModel templateModel=null;
    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        ECell cell = ebSpreadManager.getEbook().getSheet(0).getECell(arg.getR(), arg.getC());
        // Captured before setValue so the adjustment record gets both the old and the new value.
        Object oldValue = cell.getValue();
        cell.setValue(arg.getName());
        //审批调整时记录调整单元格，否则标记单元格已修改
        IEbSpreadManager spreadManager = getSpreadManager();
        Long modelId = spreadManager.getModelobj().getId();
        if (ApproveAdjustUtils.getInstance().approveAdjust(modelId, spreadManager.getReportProcessId(), getView(), getApproveBillId())) {
            Map<String, String> memberMap = getMemberMapByCell(cell.getRow(), cell.getCol());
            if (memberMap != null && memberMap.size() > 0) {
                // The JSON of the cell's member map, with custom-dimension none members dropped,
                // identifies the cell in the adjust-cell cache.
                String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, getModelCacheHelper()));
                String posStr = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                // Scoped to page and report process as "pageId#processId", so adjusted cells of
                // different reports on one page stay apart.
                String cacheKey = getView().getPageId() + "#" + getProcessId();
                AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, arg.getName());
                // The open adjust-record page is told of the new value only when an adjust page
                // model is cached for this process.
                if (getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                    CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord",
                            "updateValue", new Object[]{posStr, jsonKey, oldValue, arg.getName()});
                    sendMsg(getView(), cmd);
                }
            }
        } else {
            cell.setChangeVal(true);
        }
        // Pushes the new display value to the client; caching the spread manager afterwards keeps
        // the changed cell state for the next request.
        getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(), arg.getC(), arg.getName())));
        cacheSpreadManager();
    }

    public void autoFitCols() {
        autoFitCols(true);
    }

    /**
     * With includeDataCols false, only the leading row-dimension columns are fitted. For example,
     * 2 row dimensions fit columns 0 and 1. Without template row dimensions only column 0 is
     * fitted.
     */
    public void autoFitCols(boolean includeDataCols) {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if (sheet != null) {
            List<Integer> autoFitCols = new LinkedList<>();
            int colSize = 1;
            if(includeDataCols){//包含数据列
                colSize = sheet.getMaxColumnCount();
            }else if(getTemplateModel()!=null&&getTemplateModel().getAreaRangeEntry()!=null&&getTemplateModel().getAreaRangeEntry().getRowdimensions()!=null){//只包含行维度列
                colSize = getTemplateModel().getAreaRangeEntry().getRowdimensions().size();
            }
            for (int i = 0; i < colSize; i++) {
                autoFitCols.add(i);
            }
            getspreadContainer().setColsAutoFit(autoFitCols);
        }
    }

    /**
     * 获取当前选中单元格对应的成员
     */
    public Map<String, String> getMemberMapByCell(String membersKey) {
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);

        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        // A selection starting outside the value area yields an empty map.
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }

        // 获取当前行列维度和成员处理
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);

        Map<String, CellDimMember> colMems = ebSpreadManager.getColpartitionDimMemsByCol(col);
        if (colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        // Row members are added after column members, so a dimension found on both axes keeps the
        // row member.
        Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }

        //获取选中行列的数据
        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream()
                .collect(Collectors.toMap(key -> key.getKey(), value -> {
                    return value.getValue().getDimMemberNumber();
                }));

        //获取所有的维度数据
        Map<String, Set<String>> allDimMems = getSpreadManager().getAlldimensionWithMembers();

        for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
            String curDim = dimMem.getKey();
            if (rowColDimMap.containsKey(curDim)) { //行列维度
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            } else { //其他维度
                // Dimensions on neither axis take the first member of their set, or "" when the
                // set is null or empty.
                String curMem = "";
                if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }
        }

        //按数据集顺序维度排序
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();

        // The result is reordered to the dataset's dimension order.
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
        Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
        return result;
    }

    @Override
    public int refreCellTags(String memberskeyStr, String remark,Boolean isShow) {
        ebSpreadManager = getSpreadManager();
        Map<String, Integer> dimindexs = getDimIndex();
        // 按位置排序维度
        dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);

        List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
        MembersKey membersKey = new MembersKey();

        List<String> attachementRanges = new ArrayList<>(16);
        Map<String, String> rangesRemarkMap = new HashMap<>(16);

        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        List<String> row_dimnums = ebSpreadManager.getRowpartitionDims();
        List<String> col_dimnums = ebSpreadManager.getColpartitionDims();
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            List<CellDimMember> row_dimMembers = ebSpreadManager.getRowpartitionDimMems().get(row);
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                List<CellDimMember> col_dimMembers = ebSpreadManager.getColpartitionDimMems().get(col);
                // Columns with no column members cannot form a key and are skipped.
                if (col_dimMembers == null || col_dimMembers.size() == 0) {
                    continue;
                }
                // The same MembersKey instance is passed for every cell and compared right after
                // this call.
                getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers, null);
                if (selMembersKey.equals(membersKey)) {
                    String axis = ExcelUtils.xy2Pos(col, row);
                    attachementRanges.add(axis);
                    rangesRemarkMap.put(axis, remark);
                }
            }
        }
        if (attachementRanges.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges, isShow,spreadContainer);
        }
        if (rangesRemarkMap.size() > 0) {
            AttachmentHelper.setCellCommonByRange(rangesRemarkMap, isShow,spreadContainer);
        }
        return attachementRanges.size();
    }

    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        List<Map<String, Object>> commentList = new ArrayList<>(16);
        List<Map<String, Object>> cellTagList = new ArrayList<>(16);
        // 收集需要清除的批注和单元格标记
        for (Map<String, String> rangeMap : rangeList) {
            for (Map.Entry<String, String> entry : rangeMap.entrySet()) {
                Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), "", false);
                Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), false, 1);
                commentList.add(comment);
                cellTagList.add(cellTag);
            }

        }
        if (cellTagList.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(cellTagList,spreadContainer);
        }
        if (commentList.size() > 0) {
            AttachmentHelper.setCellCommonByRange(commentList, spreadContainer);
        }
        return cellTagList.size();
    }

    /**
     * 是否启用组合关系取数
     */
    public Boolean isDimRelation() {
        // Only the exact string "1" enables it; a null template or any other value gives false.
        Boolean result = false;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            result = "1".equals(templateBaseInfo.getIsDimRelation());
        }
        return result;
    }

    /**
     * 获取当前选中单元格对应的行维度成员
     */
    public Map<String, String> getRowMemberMapByCell() {
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);

        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }
        // 获取当前行维度和成员
        Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        // A null member on a row dimension maps to "".
        allDimMap = rowMems.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, value -> {
                    return value.getValue() == null ? "" : value.getValue().getDimMemberNumber();
                }));
        return allDimMap;
    }

    //更新维度属性，有变化时缓存模板模型
    public ITemplateModel updateDimProperty() {
        // Returns the model unchanged when there is no partition setting; it is re-cached only
        // when updateDimProperty reports a change.
        ITemplateModel templateModel = getTemplateModel();
        if(templateModel!=null&& templateModel.getPartitionSetting()!=null) {
            if(TemplateHelper.updateDimProperty(templateModel)) {
                cacheTemplateModel();
            }
            return templateModel;
        }
        return templateModel;
    }

    public Map<String, String> getMemberMapByCell(int row, int col) {
        return ReportHelper.getMemberMapByCell(getSpreadManager(), row, col);
    }

    @Override
    public void periodDistributionAverage(Object args) {
        super.periodDistributionAverage(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.average);
    }

    @Override
    public void periodDistributionRate(Object args) {
        super.periodDistributionRate(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.rate);
    }

    private void periodDistribution(PeriodDistributionCommand.TypeEnum average) {
        // Refused when the current task is not enabled or the sheet has unsaved edits, so
        // distribution only runs on saved data.
        if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))) {
            getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "CommitCommand_3", "epm-eb-formplugin"));
            return;
        }
        if (isModified()) {
            getView().showErrorNotification(ResManager.loadKDString("请先保存，再执行期间分解。", "PeriodDistributionCommand_2",
                    "epm-eb-formplugin"));
            return;
        }
        new PeriodDistributionCommand(average).execute(this);

    }

    @Override
    public void cellClick(SpreadSelector selector) {
        Long modelId = getModelId();
        // Admin mode is checked both before and after the base click handling; a hit at either
        // point stops the rest.
        if(AdminModelUtil.checkAdminModeNeedResult(modelId, getView())){
            return;
        }
        super.cellClick(selector);
        if(AdminModelUtil.checkAdminModeNeedResult(modelId, getView())){
            return;
        }
        if (!isReportAnalysis()&&selector!=null) {
            // The indent column is kept in the page cache per process; clicking it requests
            // outline nodes through getOutlineColumnNodeCallBack.
            String indentCol = getPageCache().get(getProcessId() + "CacheKey_indent_col");
            if (indentCol != null && selector.getStartCol() == Integer.parseInt(indentCol)) {
                getspreadContainer().getOutlineColumnNode(0, "getOutlineColumnNodeCallBack");
            }
        }
        if(canQuickAnalyze()) {
            new QuickAnalyzeMenuList(getSpreadManager(),selector,getspreadContainer()).displayMenuItems();
        }
    }

    /**
     * 双击单元格事件
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        // Double-clicking the top-left cell fits all columns, data columns included.
        if(row==0&&col==0){//双击左上角单元格时自动调整列宽
            autoFitCols();
        }
    }

    protected boolean isReportAnalysis() {
        return "eb_reportanalysis".equals(getView().getFormShowParameter().getFormId());
    }

    public void openAdjustmementPage(Object param){
        try {
            showAdjustTrialPage(true,false);
        } catch (Exception exp) {
            // Locks collected in dLockList are released before rethrowing, so a failed open does
            // not leave cells locked.
            ReportAdjustUtils.unlock(dLockList);
            logger.error("DynamicReportProcess.openAdjustmementPage error:", exp);
            throw new KDException(exp, BosErrorCode.systemError);
        }
    }

    public void openAdjuestmementLogPage(Object param){
        showAdjustTrialPage(true,true);
    }

    /**
     * isRecord true opens the log view. It skips the parent-entity approval check, the per-cell
     * adjust checks and the locking. KDBizException becomes a tip notification; other exceptions
     * propagate.
     */
    public void showAdjustTrialPage(boolean isExecCheck,boolean isRecord) {
        try {
            Long modelId = getModelId();
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            if (!isRecord) {
                // Template id 0 is passed when there is no template.
                if (ApproveOptimization.getInstance().isParentEntityInApprove(getView(), templateBaseInfo != null ? templateBaseInfo.getId().longValue() : 0L, modelId)) {
                    throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许审批调整。", "Fn_25", "epm-eb-formplugin"));
                }
            }
            FormShowParameter parameter = new FormShowParameter();
            if (isExecCheck) {
                ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, getTemplateModel());
                parameter.setCustomParam("reportProcessId", this.getProcessId());
                Long approveBillId = getApproveBillId();
                // Falls back to a lookup by report process id when the view has no approve bill
                // id. The same id is set under both parameters.
                if (IDUtils.isNull(approveBillId)) {
                    approveBillId = getApproveBillIdByReportProcessId(getProcessId());
                }
                parameter.setCustomParam("approveBillId",approveBillId);
                parameter.setCustomParam("taskApproveBill",approveBillId);
                loadTableData(parameter, isRecord);
            }
            // The parent plugin, when present, handles the new page.
            visitNewPage(parameter, isRecord,this.parentPlugin==null?this:this.parentPlugin);
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 加载表格数据
     */
    private void loadTableData(FormShowParameter parameter, boolean isRecord) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long modelId = getSpreadManager().getModelobj().getId();
        // Both stay 0 when there is no template.
        Long bizModelId = 0L;
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            bizModelId = templateBaseInfo.getBizModel();
            datasetId = templateBaseInfo.getDatasetID();
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);

        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();

        //最终选中的表格数据
        List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
        List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
        //校验是否能调整
        AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
        List<String> rowpartitionDims = getSpreadManager().getRowpartitionDims();

        int valueAreaRowStart = sheet.getValueAreaRowStart();
        int valueAreaColStart = sheet.getValueAreaColStart();
        // Walks the inclusive selection rectangle in row-major order. For example, rows 3..4 by
        // columns 2..3 gives four cells. Any cell outside the value area aborts the whole
        // selection.
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                // Kept in a field, so messages raised after the loop carry the position of the
                // last visited cell.
                indexName = BasedataUtil.loadIndexName(j, i) + ":";
                if (i < valueAreaRowStart || j < valueAreaColStart) {
                    String msg = ResManager.loadKDString("无效数据区域","Fn_19",
                            "epm-eb-formplugin");
                    throw new KDBizException(indexName + msg);
                }
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                Map<String, Long> dimemsionViews = templateModel.getDimensionView();
                Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMap(dimemsionViews, dimenData, modelCacheHelper,
                        getSpreadManager().getRowpartitionDimMemsByRow(i),getSpreadManager().getColpartitionDimMemsByCol(j));
                // Adjust and dimension-relation checks apply only when adjusting, not when viewing
                // the record.
                if(!isRecord) {
                    try {
                        ReportAdjustUtils.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, dimenData, adjustParam,
                            getSpreadManager().getReportProcessId());
                        //校验维度关联关系
                        ReportAdjustUtils.checkDimsRelation(getView(),modelCacheHelper,dimenData,getSpreadManager());
                    }catch (KDBizException e){
                       // Prefixes the cell position onto the check's message.
                       throw new KDBizException(indexName + e.getMessage());
                    }
                }
                // The two lists stay index-aligned, one entry per selected cell.
                selectedDimensions.add(dimenData);
                selectedDimViewMap.add(dimViewMap);
            }
        }
        // A selection where one cell is an ancestor of another is rejected.
        if (!isRecord && AdjustServiceHelper.hasRelationShip(modelId, selectedDimensions, templateModel.getDimensionView())) {
            String msg = ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。",
                    "Fn_9", "epm-eb-formplugin");
            throw new KDBizException(indexName + msg);
        }

        Map<String, List<String>> rowAndCol = new HashMap<>(16);
        rowAndCol.put("cols", getSpreadManager().getColpartitionDims());
        rowAndCol.put("rows", rowpartitionDims);

        // When trylocks returns true, the locks gathered through addLockKey are released and no
        // adjustment parameters are written.
        if (!isRecord && ReportAdjustUtils.trylocks(modelId, selectedDimensions, selectedDimViewMap, this::addLockKey)) {
            ReportAdjustUtils.unlock(dLockList);
            return;
        }
        // 处理调整参数
        ReportAdjustUtils.dealAdjustParameter(parameter, selectedDimensions, selectedDimViewMap, rowAndCol,getDataUnit());
    }

    /**
     * Key is datasetId, concatenated page members, row and column. For example, dataset 5, page
     * members A1 and B2, cell (3,4) gives "5_A1B2_3_4". A missing or empty cached map is
     * recomputed and stored.
     */
    public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
        String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
        Map<String, String> dimenData = cacheDimenData.get(join);
        if (dimenData == null || dimenData.size() == 0) {
            dimenData = this.getMemberMapByCell(i, j);
            cacheDimenData.put(join, dimenData);
        }
        return dimenData;
    }

}
