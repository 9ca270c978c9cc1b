// Stand-in, not the real class: only what this project calls, with plain defaults; a form plug-in (view, model, page cache from the host base) whose spread control is made on first use; the spread manager is kept (afterCreateNewData calls the plug-in's
// initSpreadManager when none is set, as does getSpreadManager in a later request of a page with a template model; afterCreateNewData caches the one it built: cacheSpreadManager; as the host opens the page it lays out the spread, invokeSpreadJson, and a preview's (setIsPreview, kept) data is refreshed, firstRefreshData); the spread control's answer (a custom event) calls the plug-in method it names; getIModelCacheHelper (and getModelCacheHelper) gives the cache of the model of getModelId(); the report process, task process and process type set are kept, the opened report's organisation in the page cache; afterCreateNewData also maps the page dimensions' member fields (f7_mapping_cache); the dimension relations, their map and a page dimension's relation members come from the template's relations (DimensionRelationUtils).
package kd.epm.eb.spread.baseplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import org.apache.commons.lang3.tuple.Triple;

public class AbstractReportPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    protected ISpreadContainer spreadContainer;

    protected IEbSpreadManager ebSpreadManager;

    protected List<String> dLockList;

    protected String indexName;

    protected Map<String, Map<String, String>> cacheDimenData = new java.util.HashMap<>();

    protected Map<String, String> dimenCnName = new java.util.HashMap<>();

    protected IFormPlugin parentPlugin;

    protected Set<Integer> refreshRows;

    protected boolean isCacheSpreadManager;

    protected int cellIndetCol = -1;

    private Long processId;

    private Object taskProcessId;

    private String processType;

    /** The opened report's organisation (number, long number, view id): kept in the page cache for the page's later requests. */
    private String currentEntity(String key) {
        return getPageCache() == null ? null : getPageCache().get("currentEntity" + key);
    }

    private void currentEntity(String key, Object value) {
        if (getPageCache() != null) {
            getPageCache().put("currentEntity" + key, value == null ? null : value.toString());
        }
    }

    public AbstractReportPlugin() {
    }

    protected void addLockKey(String lockKey) {
        if (dLockList == null) {
            dLockList = new java.util.ArrayList<>();
        }
        dLockList.add(lockKey);
    }

    public String getPageMembersKey() {
        return null;
    }

    public Object getAttachementPk(Long modelId, Object id, Object pageMembersKey, Object value) {
        return null;
    }

    public Long getProcessId() {
        return processId;
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public boolean saveReportData() {
        return false;
    }

    public void setModified(boolean modified) {
    }

    public void cacheSpreadManager() {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void removeRemarkCol(String remarkColKey, boolean flag) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void refreCellTags(String memberskey, String remark, boolean isShow) {
    }

    public ISpreadContainer getspreadContainer() {
        if (spreadContainer == null) {
            spreadContainer = new kd.epm.eb.spread.control.SpreadContainer(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    public Object getMemberDisplayType() {
        return null;
    }

    public String getProcessType() {
        return processType;
    }

    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        return null;
    }

    public ITemplateModel getTemplateModel() {
        return null;
    }

    /** The kept manager; in a later request of the page (a new plug-in) the manager the page built, made again from its template model. */
    public IEbSpreadManager getSpreadManager() {
        if (ebSpreadManager == null && getView() != null && getTemplateModel() != null) {
            initSpreadManager();
        }
        return ebSpreadManager;
    }

    protected void initSpreadManager() {
    }

    /** The spread control's answer to a request naming a method of the plug-in (getRowsHeight, getColumnsWidth, callbackAction): that method gets the answer's JSON object as a map. */
    public void customEvent(kd.bos.form.events.CustomEventArgs e) {
        super.customEvent(e);
        try {
            java.lang.reflect.Method callBack = getClass().getMethod(e.getEventName(), Object.class);
            String args = e.getEventArgs();
            callBack.invoke(this, args == null || args.isEmpty() ? new java.util.HashMap<>()
                    : new com.fasterxml.jackson.databind.ObjectMapper().readValue(args, java.util.HashMap.class));
        } catch (NoSuchMethodException notCallBack) {
            // not an answer of the spread control
        } catch (ReflectiveOperationException | java.io.IOException ex) {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalStateException(ex);
        }
    }

    public boolean isModified() {
        return false;
    }

    public void initialize() {
    }

    public void setRelationGraphPointMemberMap(Object relationGraphPointMemberMap) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void destory() {
    }

    public ISpreadContainer getSpreadContainer() {
        return getspreadContainer();
    }

    public void setSelectionsWithoutNotify(CellArea cellArea, boolean flag) {
    }

    public void clearVersionConstrastResult() {
    }

    public void removeVersionMark() {
    }

    public void removeRemarkCol() {
    }

    public void updateCellColorByExamineCheckResult(List examineCheckReportV1List, Map examineSignColor) {
    }

    public String getCurrentEntityViewId() {
        return currentEntity("ViewId");
    }

    public void doubleClickLockedCell(int row, int col) {
    }

    public void openVersionConstastPanel(boolean open) {
    }

    public Object getTaskProcessId() {
        return taskProcessId;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
    }

    public Object afterCreateNewData(Object e) {
        return null;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return getIModelCacheHelper();
    }

    public String getCurrentEntityLongNumber() {
        return currentEntity("LongNumber");
    }

    public String getCurrentEntityNumber() {
        return currentEntity("Number");
    }

    public MemberPropCache getModelPropCache(Long modelId) {
        return null;
    }

    public IModelCacheHelper getIModelCacheHelper() {
        return kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(getModelId());
    }

    public void versionconstrast(VersionConstrastParam param, IFormView versionConstrastView, boolean isRefresh) {
    }

    public boolean isOpenVersionConstrast() {
        return false;
    }

    public void setProcessId(Object reportProcessId) {
        this.processId = kd.epm.eb.common.utils.IDUtils.toLong(reportProcessId);
    }

    public void setTaskProcessId(Object processId) {
        this.taskProcessId = processId;
    }

    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
    }

    public void setCurrentEntityNumber(Object orgNumber) {
        currentEntity("Number", orgNumber);
    }

    public void setCurrentEntityLongNumber(Object orgLongNumber) {
        currentEntity("LongNumber", orgLongNumber);
    }

    public void setCurrentEntityViewId(Object orgViewId) {
        currentEntity("ViewId", orgViewId);
    }

    public Object setTemplateModel(Object templateModel) {
        return null;
    }

    public void setCellMember(Map<String, String> cellMember) {
    }

    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
    }

    public void showAttchement(String pageMembersKey, String callbackName, Object value) {
    }

    public void setTaskAttachementTag(long reportProcessId, String pageMembersKey) {
    }

    public SpreadSelector getSpreadSelector() {
        return null;
    }

    public Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> getDimensionViewByRange(List rangePosition) {
        return null;
    }

    public List<Map<String, String>> getAllDimMemNumByRange(List rangePosition) {
        return null;
    }

    /** The dimension relations (their relation schemes) the report's template is bound to. */
    public List<Long> getDimRelation() {
        return getTemplateModel() == null || getTemplateModel().getTemplateBaseInfo() == null ? null : getTemplateModel().getTemplateBaseInfo().getDimRelations();
    }

    /** Each dimension of the template's relations mapped to those it shares a scheme with. */
    public Map<String, Set<String>> getDimRelationMap() {
        return getDimRelation() == null ? null : kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getRelationMap(getModelId(),
                getTemplateModel().getTemplateBaseInfo().getBizModel(), getDimRelation());
    }

    public Long getModelId() {
        return null;
    }

    public void setNofityCellClick(boolean notifyCellClick) {
    }

    public void cachePageId(Object pageCache, String formId, String pageId) {
    }

    public void openPredictPanel(boolean open) {
    }

    public void updateCellColorByPosition(Map colorMap, String remarkColKey) {
    }

    public void registerListener(EventObject e) {
    }

    public void addItemClickListeners(String key) {
    }

    public void removeRefreshRows() {
    }

    public void clearSyncData() {
    }

    public OlapQuerySync.ViewArea getLastViewArea() {
        return null;
    }

    public void buildSpreadRowColDimension(boolean showNumber) {
    }

    public void buildSpreadRowColDimension(Object index, Object propertyMap) {
    }

    public void visitDataUpdatePage(FormShowParameter formShowParameter) {
    }

    public void click(EventObject evt) {
    }

    public void afterCreateNewData(EventObject e) {
        if (ebSpreadManager == null) {
            initSpreadManager();
            cacheSpreadManager();
        }
        if (getTemplateModel() != null) { // the page dimensions' member fields (ebf7_<dimension>) drawn with the report
            Map<String, String> f7Keys = new java.util.HashMap<>();
            getTemplateModel().getPagemembentry().forEach(p -> f7Keys.put("ebf7_" + p.getDimension().getNumber().toLowerCase(), p.getDimension().getNumber()));
            getPageCache().put("f7_mapping_cache", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(f7Keys));
        }
        if (e != null) { // the host opens the page (not a report's data the code re-creates: afterCreateNewData(null))
            invokeSpreadJson();
            if (getIsPreview()) { // a report's own first refresh needs the engine's layout of its areas, not played
                firstRefreshData();
            }
        }
    }

    public boolean isMockCreateNewData() {
        return false;
    }

    public boolean isReportQueryProcess() {
        return false;
    }

    public void resetHideEmptyRows() {
    }

    public void setVirtualMode(boolean virtualMode, int value) {
    }

    public void setVirtualMode(boolean virtualMode) {
    }

    protected void firstRefreshData() {
    }

    public void setTaskAttachementTag(Long taskProId, String pageMembersKey) {
    }

    protected void afterResolveStyles() {
    }

    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return null;
    }

    public void setRemarkColStyle(Object remarkColKey) {
    }

    public void setStatusBarContent(String string, String content, String string3) {
    }

    public IFormPlugin getParentPlugin() {
        return null;
    }

    public Set<Integer> getRefreshedRows() {
        return null;
    }

    public Map getRelationGraphPointMemberMap() {
        return null;
    }

    public Set<Long> getBizRules() {
        return null;
    }

    public Object isRuleExecution() {
        return null;
    }

    public void cacheRemarkCol(String remarkColKey, Object areasStyles) {
    }

    public void cacheRefreshRows(OlapQuerySync.ViewArea viewArea) {
    }

    public Entity.ApproveBillInfo getApproveBillInfo() {
        return null;
    }

    protected SpreadLockContext lockCells(List<ISpreadLockControl> systemLockControllers) {
        return null;
    }

    protected void beforeSetSpreadJson() {
    }

    public void setCacheVar(ITemplateModel templateModel, Object index) {
    }

    public String getSpreadKey() {
        return null;
    }

    public void cellValueUpdate(CellValueEvent cellValueEvent) {
    }

    public boolean checkDataIsDouble(CellValueEvent cellValueEvent) {
        return false;
    }

    public boolean checkTextIsValid(CellValueEvent cellValueEvent) {
        return false;
    }

    public Object getUnitValue(Object newValue, MetricDataTypeEnum datatype, Object metricNumber) {
        return null;
    }

    public Object sendMsg(Object view, CommandParam cmd) {
        return null;
    }

    protected void beforeResolveStyles() {
    }

    public void setCellStyles() {
    }

    public void setTitleDimName(ITemplateModel templateModel, Map propertyMap) {
    }

    public boolean beginSaveReportData() {
        return false;
    }

    protected void resolveSpreadLock() {
    }

    public boolean wholePageIsLocked() {
        return false;
    }

    public void writeLog(Object number, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, Object opDescArgs) {
    }

    protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
    }

    public Long getApproveBillId() {
        return null;
    }

    public Long getApproveBillIdByReportProcessId(Object processId) {
        return null;
    }

    public void virtualModelCallBack(Object dataInfo) {
    }

    public ISheet getSyncSheetValue() {
        return null;
    }

    public void cacheLastViewArea(Object viewArea) {
    }

    protected OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea, boolean isUpScore) {
        return null;
    }

    public boolean isViewDataRefreshed(OlapQuerySync.ViewArea viewArea) {
        return false;
    }

    public String getSyncSheetUnit() {
        return null;
    }

    public void updateCellColorByVersionConstrast(Object checkDto, boolean flag) {
    }

    public void setTemplatePageEntity(ITemplateModel templateModel) {
    }

    public boolean isCentralBill() {
        return false;
    }

    public Map<String, Long> getDefaultDimMember() {
        return null;
    }

    public Map<String, String> getCellMember() {
        return null;
    }

    public Map<String, QFilter> getExtraQfilter() {
        return null;
    }

    public void cacheSyncData(ISheet sync_sheet, Object dataunit, String pageid) {
    }

    public void afterEnumSpreadF7LookUpData(Member metricMember) {
    }

    public int refreCellTags(String memberskeyStr, String remark, Boolean isShow) {
        return 0;
    }

    public Map<String, Integer> getDimIndex() {
        return null;
    }

    public int resetCellTags(List<Map<String, String>> rangeList) {
        return 0;
    }

    public void periodDistributionAverage(Object args) {
    }

    public void periodDistributionRate(Object args) {
    }

    public void cellClick(SpreadSelector selector) {
    }

    protected boolean canQuickAnalyze() {
        return false;
    }

    public void visitNewPage(FormShowParameter parameter, boolean isRecord, Object plugin) {
    }

    protected void hideOrShowMenu() {
    }

    protected void replaceFormulaCellValue(int displayTypeIndex) {
    }

    public void addDims(List rowAndColDims, Object rowpartitionDims) {
    }

    public void visitDataDetailsPage(FormShowParameter showParameter) {
    }

    public void loadAllLeafMember(Map leafMemberMap, List members) {
    }

    public int collectRowOrColDims(Set entitys, Object rowpartitionDims, Object rowpartitionDimMems, Object periodDimKey) {
        return 0;
    }

    public void cacheRefreshRows(Set refreshedRows) {
    }

    public boolean checkExamineMatchCell(Object rowpartitionDimMemsByRow, Object colpartitionDimMemsByCol, Set noPassRowColDimGroup) {
        return false;
    }

    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
    }

    public void setProcessType(Object processType) {
        this.processType = processType == null ? null : processType.toString();
    }

    public void setMockCreateNewData(boolean mockCreateNewData) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void addF7IntoCustoms() {
    }

    private boolean isPreview;

    public boolean getIsPreview() {
        return isPreview;
    }

    public boolean closeHiddenTotalEmptyRow() {
        return false;
    }

    protected void invokeSpreadJson() {
    }

    public static int getMemberDisplayTypeFromBtnKey(String key) {
        return 0;
    }

    public void cacheMemberDisplayType(Object memberDisplayType) {
    }

    /** Whether the dimension's members are filtered by the template's relations: they are on and one of them holds the dimension. */
    public Boolean checkDimNeedRelationFilter(String dim) {
        return getDimRelationMap() != null && "1".equals(getTemplateModel().getTemplateBaseInfo().getIsDimRelation()) && getDimRelationMap().containsKey(dim);
    }

    public void addItemClickListeners(String[] keys) {
    }

    public IModelCacheHelper getModelCacheHelper(Object id) {
        return null;
    }

    public IModelCacheHelper getModelCacheHelper(Long modelId, boolean refresh) {
        return null;
    }

    public Map<String, String> getDimMapping() {
        return null;
    }

    public boolean checkEnumValueIsValid(Object metricNumber, Object value) {
        return false;
    }

    public boolean checkDataIsDate(Object value) {
        return false;
    }

    public boolean logCacheEnabled() {
        return false;
    }

    public Object getVersionConstrastResultFromCache() {
        return null;
    }

    public String getDimNumbers(MembersKey membersKey, Map dimindexs, List row_dimnums, List col_dimnums, List row_dimMembers, List col_dimMembers, Object multiAreaManager) {
        return null;
    }

    public Set<String> getDimRelationMemNum(String dim, Map dimMemberMap) {
        return null;
    }

    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
    }

    public void setCellValueByLongDisplayType(int memberDisplayType, ECell c, List longDisplayDimNums, String longName, String longNumber) {
    }

    public void dataDetailsItem(Object param) {
    }

    public boolean hideOrShowMenuForNotBgm(Object modelobj) {
        return false;
    }

    public boolean checkRowAndCol(Object rowpartitionDims, Object rowpartitionDimMems, Object colpartitionDims, Object colpartitionDimMems) {
        return false;
    }

    public void hideOrShowDataDetails(boolean show) {
    }

    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> seletedIds, boolean isQuickAddNew) {
        return false;
    }

    protected List<String> getF7Result(String dimNumber, MemberF7Parameter f7Param) {
        return null;
    }

    protected List<String> queryF7Members(SetFilterEvent evt, MemberF7Parameter f7Param) {
        return null;
    }

    protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
        return null;
    }

    public void setBizRules(Object bizRuleIds) {
    }

    public Integer canEditAttachement(Object reportProcessId) {
        return 0;
    }

    public void showAttchement(String pageMembersKey, String callbackName, Object value, Boolean readOnly) {
    }

    public Integer doDeleteAttchement(String memberskey, Object value) {
        return null;
    }

    public int batchDeleteAttchement(List membersKeyList, Object value) {
        return 0;
    }

    public Boolean canDelAttachement(Object reportProcessId) {
        return null;
    }

    /** The members (numbers) of the page dimension that the template's relations allow beside the page's members of the other
     *  dimensions (those the spread manager gives) in the report's period. */
    public Set<String> getPageDimRelationMemNum(String dimNumber) {
        Map<String, String> page = new java.util.HashMap<>();
        if (getSpreadManager() != null && getSpreadManager().getPageViewDims() != null) {
            getSpreadManager().getPageViewDims().forEach((dim, member) -> page.put(dim, member.getNumber()));
        }
        page.remove(dimNumber);
        return kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getRelationMemNum(getModelCacheHelper(), getTemplateModel().getTemplateBaseInfo().getBizModel(),
                dimNumber, kd.epm.eb.common.utils.IDUtils.toLong(getPageCache().get("CURRENT_PERIOD")), page, getDimRelationMap(), getDimRelation());
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    public void handleFilterHidden(Object filterWithFilterAndCentralized) {
    }

    public void initService() {
    }

    public String getBizEntityNumber() {
        return null;
    }

    public Object setDefaultDimMember(Object defaultDimMemberIdMap) {
        return null;
    }

    public Object setFilterMemberMap(Object filterMemberList) {
        return null;
    }

    public void setSpreadSelector(SpreadSelector spreadSelector) {
    }

    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    public void sendMsg(IFormView currView, CommandParam cmd) {
    }

    public FormShowParameter getFormShowParameter(String pointStr) {
        return null;
    }

    public String getMutexKey() {
        return null;
    }

    public void changeSplRuleStatus(boolean hiddenBoolean, boolean handleVisible) {
    }

    public void afterBindData(EventObject e) {
    }

    public Map<String, Long> getDimensionViewByPos(Object pos) {
        return null;
    }

    public boolean isNewEbForm() {
        return false;
    }

    public void refreshSpread() {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void dealCellsIndent(Object spreadManager) {
    }

    public void setEbSpreadManager(Object spreadManager) {
        this.ebSpreadManager = (IEbSpreadManager) spreadManager;
    }

    @Override
    public void setEbSpreadManager(IEbSpreadManager spreadManager) {
        this.ebSpreadManager = spreadManager;
    }

    public void setCellValueByDisplayType(int memberDisplayType, ECell cell, String memName, List longDisplayDimNums) {
    }

    public Object replaceFormulaCellValue(Object index) {
        return null;
    }
}
