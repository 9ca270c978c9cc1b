package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {

    private static Log log = LogFactory.getLog(DynamicReportProcess.class);
    private static final String TOOLBARAP = "toolbarap";

    public DynamicReportProcess() {
    }

    public DynamicReportProcess(IFormPlugin parentPlugin) {
        this.parentPlugin = parentPlugin;
    }

    private ITemplateModel templateModel = null;
    private Map<String, Long> defaultDimMember;

    private Map<String, String> cellMember;

	private Map<String, QFilter> extraQfilter = new HashMap<>(16);
    private Map<String, List<Long>> approveBillDimMembers;
    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);
    private String drillthrough_key = null;
    private boolean needCheckPerm = true;
    private Map<Integer, Set<Integer>> lockedKeys = new LinkedHashMap<>();
    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The container is rebuilt on each initialize so it binds to the current view and spread
        // key.
        spreadContainer = new SpreadContainer(getView(), getSpreadKey());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        LogStats stats = new LogStats("budget-oper-log : ");
        stats.add(evt.getItemKey());
        try {
            String key = evt.getItemKey();
            switch (key) {
                case "btn_save":
                    // The refresh runs last, after the cached refresh rows and sync data are
                    // cleared, so the last view area is reloaded from the state the save left.
                    checkDimensionNumber();
                    saveReportData();
                    removeRefreshRows();
                    clearSyncData();
                    refreshCellData(true, getLastViewArea(), false);
                    break;
                case "btn_shownumber":
                    buildSpreadRowColDimension(true);
                    break;
                case "btn_closenumber":
                    buildSpreadRowColDimension(false);
                    break;
                case "show_dimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
                    break;
                case "show_dimnumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NUMBER.getIndex());
                    break;
                case "show_dimnamenumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex());
                    break;
                case "btn_showsimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.SIMPLENAME.getIndex());
                    break;
                case "btn_showsimnamenum":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex());
                    break;
                case "btn_showlongnumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNUMBER.getIndex());
                    break;
                case "btn_showlongname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNAME.getIndex());
                    break;
                case "btn_showlongnamenum":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex());
                    break;
                case "btn_close":
                    // 判断是否有修改
                    if (getSpreadManager().getEbook().getSheet(0).isIsdatachanged()) {
                        getView().showConfirm(ResManager.loadKDString("数据已变更但未保存，确认退出？", "DynamicReportProcess_0", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose", this));
                    } else {
                        getView().close();
                    }
                    break;
                case "btn_unit0":
                case "btn_unit2":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8":
                    dataUnitChange(key);
                    break;
                case "btn_hideemptyrows":
                    hideShowEmptyRows(false);
                    // The page cache stores the visibility as the strings "true" or "false".
                    getPageCache().put("isEmptyrowsVisible", "false");
                    break;
                case "btn_showemptyrows":
                    hideShowEmptyRows(true);
                    getPageCache().put("isEmptyrowsVisible", "true");
                    break;
                case "btn_hideemptycols":
                    hideShowEmptyCols(false);
                    getPageCache().put("isEmptycolsVisible", "false");
                    break;
                case "btn_showemptycols":
                    hideShowEmptyCols(true);
                    getPageCache().put("isEmptycolsVisible", "true");
                    break;
                case "data_update":
                    FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
                    visitDataUpdatePage(formShowParameter);
                    break;
                case "btn_expandall":
                    // 整表展开/折叠后需更新缓存table的outline
                    getSpreadContainer().expandRowOrColOutlines(20, true, 0, true);
                    // After expanding everything, every cached indent parent is marked not
                    // collapsed; shrinking all marks them collapsed.
                    cacheIndents(Boolean.FALSE);
                    break;
                case "btn_shrinkall":
                    // 整表展开/折叠后需更新缓存table的outline
                    getSpreadContainer().expandRowOrColOutlines(20, false, 0, true);
                    cacheIndents(Boolean.TRUE);
                    break;
                default:
                    // do nothing
            }
        } finally {
            // The finally block writes the operation log even when an action throws.
            logger.info(stats.toString());
        }

    }

    /**
     * Overwrites the collapsed state of every cached indent parent with the given value, e.g.
     * {a:false, b:true} with TRUE becomes {a:true, b:true}. Nothing happens when there is no
     * process id or no cached entry, or when the entry is empty.
     */
    private void cacheIndents(Boolean collapsed) {
        if (IDUtils.isNotNull(getProcessId())) {
            String strIndentParents = null;
            Long processId = getProcessId();
            Map<Object, Boolean> indentParents = null;
            if (IDUtils.isNotNull(processId) && (strIndentParents = this.getPageCache().get(processId + "CacheKey_indent")) != null) {
                indentParents = SerializationUtils.fromJsonString(strIndentParents, Map.class);
                if (indentParents != null && !indentParents.isEmpty()) {
                    Map<Object, Boolean> indentParentsRereshed = new HashMap(indentParents.size());
                    indentParents.forEach((k, v) -> {
                        Boolean b = indentParentsRereshed.put(k, collapsed);
                    });
                    this.getPageCache().put(getProcessId() + "CacheKey_indent", SerializationUtils.toJsonString(indentParentsRereshed));

                }
            }
        }
    }

    /**
     * 隐藏/显示空行
     */
    public void hideShowEmptyRows(boolean isVisible) {
        // Rows also re-apply the filter-driven hiding after the empty-row toggle; columns do not.
        this.hideShowEmptyRowCols(true, isVisible);

        this.handleFilterHidden(getFilterWithFilterAndCentralized());
    }

    /**
     * 隐藏、显示空列
     */
    public void hideShowEmptyCols(boolean isVisible) {
        this.hideShowEmptyRowCols(false, isVisible);
    }

    /**
     * 隐藏、显示空行列
     */
    public void hideShowEmptyRowCols(boolean isRow, boolean isVisible) {
        IEbSpreadManager spreadManager = this.getSpreadManager();

        IModelCacheHelper modelCache = this.getModelCacheHelper(getModelId());

        Set<Integer> indexs = new HashSet<>(16);

        Set<Integer> indexsWithData = new HashSet<>(16);

        ISheet sheet = spreadManager.getEbook().getSheet(0);

        if (sheet != null) {

            // The reload covers rows from the value area start to the real max rows, in columns 0
            // to 50 (see refreshAllRows).
            if(!isVisible){
                // 关闭隐藏时还原所有行列再隐藏
                refreshAllRows();
            }

            List<List<ECell>> table = sheet.getTable();

            List<ECell> cells = null;

            // Ranges are half-open: the value area start is included and the real max is excluded.
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();

            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();

            if (isRow) {
                // 隐藏空行
                for (int i = rStart; i < rEnd; i++) {
                    // Every index starts as a candidate; indexes with data are subtracted
                    // afterwards.
                    indexs.add(i);
                    boolean hasData = false;

                    for (int j = cStart; j < cEnd; j++) {
                        cells = table.get(i);
                        if (cells != null && cells.get(j) != null && cells.get(j).getValue() != null) {
                            // 该行存在值，不隐藏
                            indexsWithData.add(i);
                            hasData = true;
                            break;
                        }
                    }

                    // When showing, an empty row is left out if any of its row dimension members
                    // is missing from the model cache or disabled, so it stays hidden; one failing
                    // dimension is enough, hence the break.
                    if (isVisible && !hasData) {
                        // 该行为空行并且开关打开，尝试一把隐藏成员
                        Map<String, CellDimMember> rowDims = this.ebSpreadManager.getRowpartitionDimMemsByRow(i);
                        for (Map.Entry<String, CellDimMember> entry : rowDims.entrySet()) {
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(),
                                    this.ebSpreadManager.getDimemsionViews().get(entry.getKey()), value.getDimMemberNumber());
                            if (member == null || member.isDisable()) {
                                indexs.remove(i);
                                break;
                            }

                        }
                    }
                }
            } else {
                // 隐藏空列
                for (int i = cStart; i < cEnd; i++) {
                    indexs.add(i);
                    boolean hasData = false;

                    for (int j = rStart; j < rEnd; j++) {
                        cells = table.get(j);
                        if (cells != null && cells.get(i) != null && cells.get(i).getValue() != null) {
                            indexsWithData.add(i);
                            hasData = true;
                            break;
                        }
                    }

                    if (isVisible && !hasData) {
                        Map<String, CellDimMember> colDims = this.ebSpreadManager.getColpartitionDimMemsByCol(i);
                        for (Map.Entry<String, CellDimMember> entry : colDims.entrySet()) {
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(),
                                    this.ebSpreadManager.getDimemsionViews().get(entry.getKey()), value.getDimMemberNumber());
                            if (member == null || member.isDisable()) {
                                indexs.remove(i);
                                break;
                            }

                        }
                    }
                }
            }

            // Rows or columns with data are never shown or hidden here. Example: value rows 5 to 9
            // with data in 6 and 8 leaves {5, 7, 9} to toggle.
            indexs.removeAll(indexsWithData);

            if (isRow) {
                getspreadContainer().setRowsVisible(Lists.newArrayList(indexs), isVisible);
                // 隐藏添加缓存，显示时移除缓存
                if (!isVisible) {
                    // The hidden index set is kept as JSON under "hidedRows". Showing drops the
                    // key even if some disabled empty rows stay hidden.
                    getPageCache().put("hidedRows", SerializationUtils.toJsonString(indexs));
                } else {
                    getPageCache().remove("hidedRows");
                }
            } else {
                getspreadContainer().setColumnsVisible(Lists.newArrayList(indexs), isVisible);
                // 隐藏添加缓存，显示时移除缓存
                if (!isVisible) {
                    getPageCache().put("hidedCols", SerializationUtils.toJsonString(indexs));
                } else {
                    getPageCache().remove("hidedCols");
                }
            }

        }
    }

    /**
     * Does nothing when no spread manager exists yet. Otherwise it requests the whole value-row
     * range through the virtual model callback.
     */
    public void refreshAllRows(){
        if (getSpreadManager() == null){
            return;
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", sheet.getValueAreaRowStart());
        dataMap.put("bottomRow", sheet.getRealMaxRows());
        dataMap.put("leftCol", 0);
        dataMap.put("rightCol", 50);
        dataInfo.put("data", dataMap);
        this.virtualModelCallBack(dataInfo);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        switch (key) {
            case "drillthrough":
                drillthrough(null);
                break;
            default:
                // do nothing
        }
    }

    @Override
    public boolean isModified() {
        // A view opened from the relation graph, directly or through its parent, never reports
        // modification. A missing spread manager, book or sheet also counts as unmodified.
        return getSpreadManager() != null && getSpreadManager().getEbook() != null &&
                getSpreadManager().getEbook().getSheet(0) != null &&
                !isGraphRelation() &&
                getSpreadManager().getEbook().getSheet(0).isIsdatachanged();
    }

    @Override
    public void setModified(boolean modified) {
        if (getSpreadManager() != null && getSpreadManager().getEbook() != null &&
                getSpreadManager().getEbook().getSheet(0) != null && !isGraphRelation()) {
            // The flag is left alone in a relation graph view, keeping isModified consistent.
            getSpreadManager().getEbook().getSheet(0).setIsdatachanged(modified);
        }
    }

    private boolean isGraphRelation() {
        //判断是否是从数据关联视图调用
        String entityId = getView().getEntityId();
        IFormView parentView = getView().getParentView();
        // Without a parent view, an empty string stands in so the comparison cannot fail on null.
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        return "eb_relation_graph".equals(entityId) ||
                "eb_relation_graph".equals(parentEntityId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();

        logger.info("DynamicReportProcess.confirmCallBack {}", key);

        if ("isClose".equals(key)) {
            // Only OK closes the form; any other answer leaves it open with the unsaved data.
            if (messageBoxClosedEvent.getResultValue().equals(MessageBoxResult.OK.name())) {
                getView().close();
            }
        } else if (key.startsWith("viewdimchange_")) {
            IEbSpreadManager ebSpreadManager = getSpreadManager();
            // Only Yes saves and clears the pending deletions. Any other answer still resets the
            // changed flag and re-caches the spread manager, so the unsaved edits are no longer
            // reported as changes.
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                // 先保存
                saveReportData();
                ebSpreadManager.getToDeleteData().clear();
            }
            ebSpreadManager.getEbook().getSheet(0).setIsdatachanged(false);
            // 缓存ispreadmanager
            cacheSpreadManager();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A mocked creation skips all the report set-up below.
        if (isMockCreateNewData()) {
            return;
        }
        // 数据模型已初始化则不再处理
        if (e != null && e.getSource() instanceof FormDataModel && ((FormDataModel) e.getSource()).isInitialized()) {
            return;
        }

        BgTemplate baseInfo = this.getTemplateBaseInfo();
        if (baseInfo != null) {
            cacheMemberDisplayType(baseInfo.getDimMemDefaultDisplayType());
        }

        updateDimProperty();

        removeRefreshRows();
        // The saved hide-empty-rows state is kept for report query processes and reset for all
        // others.
        if (!isReportQueryProcess()) {
            resetHideEmptyRows();
        }
        clearSyncData();
        clearDisAbleMemberCache();
        cacheLastViewArea(null);
        if(isReportAnalysis()){
            setVirtualMode(true,10);
        }else{
            setVirtualMode(true);
        }

        hideOrShowMenu();
        // The base handler runs only after the caches are reset and virtual mode is set.
        super.afterCreateNewData(e);
    }

    //隐藏禁用成员的空行列，有数据的不处理
    public void hideDisableMemberEmptyRowCols() {
        // Rows and columns holding any value are dropped from the lists before hiding. The page
        // cache still keeps every disabled index, because getDisAbleMemberCache stores the JSON
        // before returning.
        Pair<List<Integer>, List<Integer>> disAbleMemberCache = getDisAbleMemberCache();
        List<Integer> disableRows = disAbleMemberCache.p1;
        List<Integer> disableCols = disAbleMemberCache.p2;
        IEbSpreadManager spreadManager = this.getSpreadManager();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (sheet != null) {
            List<List<ECell>> table = sheet.getTable();
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            // 隐藏空行
            if (CollectionUtils.isNotEmpty(disableRows)) {
                Iterator<Integer> rowIterator = disableRows.iterator();
                while (rowIterator.hasNext()) {
                    Integer i = rowIterator.next();
                    for (int j = cStart; j < cEnd; j++) {
                        List<ECell> cells = table.get(i);
                        if (cells != null && cells.get(j) != null && cells.get(j).getValue() != null) {
                            // 该存在值，不隐藏
                            rowIterator.remove();
                            break;
                        }
                    }
                }
                // This is reached whenever the cached list was non-empty, even if every entry was
                // removed because it had data.
                getspreadContainer().setRowsVisible(Lists.newArrayList(disableRows), false);
            }
            // 隐藏空列
            if (CollectionUtils.isNotEmpty(disableCols)) {
                Iterator<Integer> colIterator = disableCols.iterator();
                while (colIterator.hasNext()) {
                    Integer i = colIterator.next();
                    for (int j = rStart; j < rEnd; j++) {
                        List<ECell> cells = table.get(j);
                        if (cells != null && cells.get(i) != null && cells.get(i).getValue() != null) {
                            // 该列存在值，不隐藏
                            colIterator.remove();
                            break;
                        }
                    }
                }
                getspreadContainer().setColumnsVisible(Lists.newArrayList(disableCols), false);
            }
        }
    }

    public void clearDisAbleMemberCache() {
        getPageCache().remove("disableMemberRowCol");
    }

    public Pair<List<Integer>, List<Integer>> getDisAbleMemberCache() {
        // Computed once per page and reused until clearDisAbleMemberCache runs, which
        // afterCreateNewData does. If the sheet is null, an empty pair is cached.
        String disableMemberRowCol = getPageCache().get("disableMemberRowCol");
        if (StringUtils.isNotEmpty(disableMemberRowCol)) {
            return SerializationUtils.fromJsonString(disableMemberRowCol, Pair.class);
        }
        List<Integer> disableRows = new ArrayList<>();
        List<Integer> disableCols = new ArrayList<>();
        Pair<List<Integer>, List<Integer>> setSetPair = Pair.onePair(disableRows, disableCols);
        IEbSpreadManager spreadManager = this.getSpreadManager();

        ISheet sheet = spreadManager.getEbook().getSheet(0);

        if (sheet != null) {
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            // 收集含禁用成员的行
            for (int i = rStart; i < rEnd; i++) {
                Map<String, CellDimMember> rowDims = this.ebSpreadManager.getRowpartitionDimMemsByRow(i);
                for (Map.Entry<String, CellDimMember> entry : rowDims.entrySet()) {
                    CellDimMember value = entry.getValue();
                    // A single disabled member in any row dimension marks the whole row; the break
                    // keeps each index from being added twice.
                    if (value != null && value.isDisable()) {
                        disableRows.add(i);
                        break;
                    }
                }
            }
            // 收集含禁用成员的列
            for (int i = cStart; i < cEnd; i++) {
                Map<String, CellDimMember> colDims = this.ebSpreadManager.getColpartitionDimMemsByCol(i);
                for (Map.Entry<String, CellDimMember> entry : colDims.entrySet()) {
                    CellDimMember value = entry.getValue();
                    if (value != null && value.isDisable()) {
                        disableCols.add(i);
                        break;
                    }
                }
            }
        }
        getPageCache().put("disableMemberRowCol", SerializationUtils.toJsonString(setSetPair));

        return setSetPair;
    }

    private boolean isFirstRefreshData = false;

    @Override
    protected void firstRefreshData() {
        // The flag is true only while the first refresh runs.
        isFirstRefreshData = true;
        super.firstRefreshData();
        setReportAttachmentContent();

        // Falls back to 1000 rows when the BG065 "defaultloadrow" lookup throws; the error is
        // logged, not propagated.
        Integer count = 1000, rowCount;
        try {
            count = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065,
                    "defaultloadrow");
        } catch (Exception e) {
            log.error("load params error:", e);
        }
        rowCount = count;
        refreshRows(0, rowCount);

        isFirstRefreshData = false;
    }

    // set report attachment content
    private void setReportAttachmentContent() {
        if (getSpreadManager() != null) {
            Long taskProId = getProcessId();
            // For REPORT processes the attachment tag is keyed by the cached "current_report_id"
            // instead of the process id. It is only set when the resulting id is not null.
            if (ProcessTypeEnum.REPORT.getNumber().equals(getProcessType())) {
                taskProId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
            }
            if (IDUtils.isNotNull(taskProId)) {
                String pageMembersKey = getPageMembersKey();
                setTaskAttachementTag(taskProId, pageMembersKey);
            }
        }
    }

    public void refreshRows(int topRow, int bottomRow) {
        // The virtual model callback reads the "data" entry with these four bounds; columns are
        // always 0 to 50.
        Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", topRow);
        dataMap.put("bottomRow", bottomRow);
        dataMap.put("leftCol", 0);
        dataMap.put("rightCol", 50);
        dataInfo.put("data", dataMap);
        this.virtualModelCallBack(dataInfo);
    }

    /**
     * 解析样式后的回调
     */
    @Override
    protected void afterResolveStyles() {
        // 设置下拉列表单元格
        if(null != getSpreadStyleControlContext() && getSpreadStyleControlContext().getEnumCells().size()>0){
            getspreadContainer().setFListCells(getSpreadStyleControlContext().getEnumCells(),true,true);
        }
        if(isReportQueryProcess()){
            // Group nodes are applied only for report query processes.
            applyGroupNodes();
        }
        //设置样式
        if (null != getSpreadStyleControlContext()){
            getspreadContainer().setCellStyle(getSpreadStyleControlContext().getAreasStyles());
        }
        // After styles are applied, formula cells are shown with member names.
        replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
        
        setRemarkColStyle("remarkColRel" + getProcessId());
    }

}
