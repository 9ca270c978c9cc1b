// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.base;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.ControlDimMembInfo;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.guide.GuideData;
import kd.epm.eb.common.guide.GuideItemClickEvent;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CheckRefBizFieldEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EmptyRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryNewRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingSelEvent;
import kd.epm.eb.formplugin.analysereport.AnalyseReportEditPlugin;
import kd.epm.eb.formplugin.analysereport.function.AnalyseReportFunctionPlugin;
import kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartBarChildPlugin;
import kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartBarLineChildPlugin;
import kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartMapChildPlugin;
import kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartPieChildPlugin;
import kd.epm.eb.formplugin.applybill.BgApplyBillBasePlugin;
import kd.epm.eb.formplugin.centerscheme.BgCentralSchemeEditPlugin;
import kd.epm.eb.formplugin.centralrelation.CentralRangePlugin;
import kd.epm.eb.formplugin.control.budgetwarnning.ControlWarningRecipientMappingPlugin;
import kd.epm.eb.formplugin.control.budgetwarnning.WarnningSchemePlugin;
import kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeCMPlugin;
import kd.epm.eb.formplugin.dataUpload.ReceiveParameterPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.AbstractDataIntegrationPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.BCMDataIntegrationPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationOutPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.GLDataIntegrationPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeAddPlugin;
import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeRecordAddPlugin;
import kd.epm.eb.formplugin.decomposescheme.DecomposeSchemeEditPlugin;
import kd.epm.eb.formplugin.memberedit.ChangeTypeMemberEdit;
import kd.epm.eb.formplugin.perm.PermDimGroupSettingPlugin;
import kd.epm.eb.formplugin.taskflow.TaskFlowEditPlugin;
import kd.epm.eb.formplugin.template.templateview.RptSectionPlugin;

public class AbstractBasePlugIn {

    public Object wfApps;

    public Object logger;

    public AbstractBasePlugIn() {
    }

    public void registerListener(EventObject e) {
    }

    public IPageCache getPageCache() {
        return null;
    }

    public IFormView getView() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void click(EventObject evt) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void switchLeftTreeF7(BeforeF7SelectEvent beforeF7SelectEvent, long value, LeftTreeF7Parameter leftTreeF7Parameter) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public int checkItemPermission(Object userId, Long modelId, Object id, String string, String string2) {
        return 0;
    }

    public Long getUserId() {
        return null;
    }

    public void addClickListeners(String[] strings) {
    }

    public void addItemClickListeners(String[] strings) {
    }

    public void initialize() {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public boolean isNewEbForm() {
        return false;
    }

    public void addF7SelectListener(ChangeTypeMemberEdit changeTypeMemberEdit, String[] baseDataKeys) {
    }

    public IModelCacheHelper getIModelCacheHelper() {
        return null;
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void afterSetBgDefaultField() {
    }

    public String getPluginName() {
        return null;
    }

    public void afterCopyData(EventObject e) {
    }

    public void convertToAdjustEntity(boolean needQuery) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public <T> T getControl(Object fieldKey) {
        return null;
    }

    public void openChartRangePage(AnalysisCanvasChartPieChildPlugin analysisCanvasChartPieChildPlugin, IFormView view, String modelId, String datasetId, List dimensionRange, List dimMemberRange, String ctrlKey, Object object, String string) {
    }

    public void openDropdownConfig(AnalysisCanvasChartPieChildPlugin analysisCanvasChartPieChildPlugin, IFormView view, Long modelId, String dimNumber, String relateId, String string) {
    }

    public void openDropdownConfig(AnalysisCanvasChartBarLineChildPlugin analysisCanvasChartBarLineChildPlugin, IFormView view, Long modelId, String dimNumber, String relateId, String string) {
    }

    public void openChartRangePage(AnalysisCanvasChartBarLineChildPlugin analysisCanvasChartBarLineChildPlugin, IFormView view, String modelId, String datasetId, List dimensionRange, List dimMemberRange, String ctrlKey, Object object, String string) {
    }

    public void openDropdownConfig(AnalysisCanvasChartMapChildPlugin analysisCanvasChartMapChildPlugin, IFormView view, Long modelId, String dimNumber, String relateId, String string) {
    }

    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    }

    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    }

    public void openChartRangePage(AnalysisCanvasChartBarChildPlugin analysisCanvasChartBarChildPlugin, IFormView view, String modelId, String datasetId, List dimensionRange, List dimMemberRange, String ctrlKey, Object object, String string) {
    }

    public void openDropdownConfig(AnalysisCanvasChartBarChildPlugin analysisCanvasChartBarChildPlugin, IFormView view, Long modelId, String dimNumber, String relateId, String string) {
    }

    public void dealMsg(CommandParam command) {
    }

    public Object getCustomFormParam(String string) {
        return null;
    }

    public void addF7SelectListener(DecomposeSchemeEditPlugin decomposeSchemeEditPlugin, String string, String string2, String string3, String string4) {
    }

    public void switchF7(BeforeF7SelectEvent e, Long bizCtrlRangeId, LeftTreeF7Parameter leftTreeF7Parameter) {
    }

    public Object getValue(String string, Object object) {
        return null;
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public FlexBDValueCondition filterConditionValue(FilterGrid filterGrid, Object string) {
        return null;
    }

    public void openWriteoffSchemeF7(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    public List<Map<String, Object>> getFilterFields(MainEntityType entityType) {
        return null;
    }

    public void addF7SelectListener(TaskFlowEditPlugin taskFlowEditPlugin, String string, String string2, String string3, String string4, String string5) {
    }

    public void addF7SelectListener(PermDimGroupSettingPlugin permDimGroupSettingPlugin, String dimGroupKey) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void addMemberF7AfterSelListener() {
    }

    public void setView(IFormView formView) {
    }

    public void setBgMarkOnSetView(IFormView formView) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void setOpenPageTime(PreOpenFormEventArgs e) {
    }

    public void checkViewPermPreOpen(PreOpenFormEventArgs e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void setBgMarkBeforeBindData() {
    }

    public void setBgDefaultField() {
    }

    public String getBizAppId4BGRP() {
        return null;
    }

    public void destory() {
    }

    public void dealMemberF7CloseCallback(AfterF7SelectEvent afterF7SelectEvent) {
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    public void addGItemClickListener(AnalyseReportFunctionPlugin analyseReportFunctionPlugin) {
    }

    public void dealGuideItemClick(EventObject evt) {
    }

    public void onGuideItemClick(GuideItemClickEvent clickEvent) {
    }

    public GuideData getOrCacheGuideData(Object object) {
        return null;
    }

    public void setViewItem(Object object) {
    }

    public void setEditItem(Object object) {
    }

    public String getGuidePanelKey() {
        return null;
    }

    public Control getItemControl(Object key) {
        return null;
    }

    public void openVarValSelForm(AnalyseReportEditPlugin analyseReportEditPlugin) {
    }

    public void addF7SelectListener(TargetSchemeAddPlugin targetSchemeAddPlugin, String[] strings) {
    }

    public void addF7SelectListener(TargetSchemeRecordAddPlugin targetSchemeRecordAddPlugin, String string, String string2, String string3, String string4, String string5, String string6) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
    }

    public void addF7SelectListener(WarnningSchemePlugin warnningSchemePlugin, String[] strings) {
    }

    public String saveValidate() {
        return null;
    }

    public void addF7SelectListener(ControlWarningRecipientMappingPlugin controlWarningRecipientMappingPlugin, String string, String string2) {
    }

    public Page getPage(IFormView view) {
        return null;
    }

    public void setPage(IFormView view, Page page) {
    }

    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        return null;
    }

    public void callChildes(CheckRefBizFieldEvent event) {
    }

    public void callChildes(EntryNewRowEvent newRowEvent) {
    }

    public void callChildes(EmptyRowEvent event) {
    }

    public void loadChildForm(Object sysFormKey, Object object, Consumer consumer) {
    }

    public void callChildes(CellClickEvent event) {
    }

    public void callChildes(SysSettingSelEvent event) {
    }

    public void onCall(PCPageEvent event) {
    }

    public void addF7SelectListener(BCMDataIntegrationPlugin bCMDataIntegrationPlugin, String string, String string2) {
    }

    public void addF7SelectListener(GLDataIntegrationPlugin gLDataIntegrationPlugin, String string, String string2, String string3, String string4, String string5, String string6) {
    }

    public void addF7SelectListener(AbstractDataIntegrationPlugin abstractDataIntegrationPlugin, String[] strings) {
    }

    public void addF7SelectListener(DataIntegrationOutPlugin dataIntegrationOutPlugin, String[] strings) {
    }

    public Long getBillId() {
        return null;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return null;
    }

    public CentralAppShowInfo getCentralAppShowInfo() {
        return null;
    }

    public Object getCacheOfPage() {
        return null;
    }

    public void addAuditCustomColumn(ColumnsContext columnsContext) {
    }

    public void setAuditTypeBillBaseInfo() {
    }

    public void saveAuditRecord(BgApplyENtryInfo eNtryInfo, Map<String, List<AuditRecordObj>> allAuditRecord, IModelCacheHelper modelCacheHelper, FormShowParameter parameter) {
    }

    public void afterModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndex) {
    }

    public void pageRelease(EventObject e) {
    }

    public void saveAuditRecord(BgApplyENtryInfo entryInfoFromFormParam, Object allChangeRecord, Object iModelCacheHelper, Object formShowParameter) {
    }

    public void selectRowDimEnableMemb(CentralAppShowInfo centralAppShowInfo) {
    }

    public Long getCenBillId() {
        return null;
    }

    public void saveAttachment() {
    }

    public AttachmentPanel getAttachmentPanel() {
        return null;
    }

    public void setAuditTypeBillBtnStatus(BillFieldStatus fieldStatus) {
    }

    public void dealDisableDimMemb(BillFieldStatus fieldStatus, BgApplyENtryInfo entryInfoFromFormParam) {
    }

    public void setAdjustedColumnSign(BgApplyENtryInfo entryInfoFromFormParam) {
    }

    public void initAdjustRecord(Object centralAppShowInfo, BgApplyENtryInfo entryInfoFromFormParam) {
    }

    public void setAdjustedColumnSign(String entityKey, EntryTemplateConfig templateConfig, List rowsIndex) {
    }

    public IDataModel getDataModel() {
        return null;
    }

    public Set<String> getLogSignsFromForm() {
        return null;
    }

    public String getBillType() {
        return null;
    }

    public Map<String, String> getColumnMapDimNum() {
        return null;
    }

    public void addF7SelectListener(BgApplyBillBasePlugin bgApplyBillBasePlugin, String[] strings) {
    }

    public void setBillId() {
    }

    public Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(Map<String, Map<Long, Map<String, Object>>> auditData) {
        return null;
    }

    public void deleteAttachment() {
    }

    public String getBillNumber() {
        return null;
    }

    public void saveBillData(boolean isSubmit, String opKey, BillVerifyResult verifyResult) {
    }

    public void addSpecialParam(ListShowParameter param) {
    }

    public void switchF7(BeforeF7SelectEvent beforeF7SelectEvent, Long bizCtrlRangeId, SingleTreeF7Parameter singleTreeF7Parameter) {
    }

    public void doEBCheckPermission(String string, String string2, String string3) {
    }

    public Log getLog() {
        return null;
    }

    public boolean isLockNotDetail(EntryTemplateConfig templateConfig, String entryKey, String dimNum, String dimKey, DynamicObject rowObj) {
        return false;
    }

    public Map<String, ControlDimMembInfo> getOrCacheRowDimContrlMemb(Object object) {
        return null;
    }

    public List<Integer> getLockRowIndex(List rowNums, EntryTemplateConfig tempConfig, String entityKey, Map rowDimContrlMembs) {
        return null;
    }

    public void addF7SelectListener(CentralRangePlugin centralRangePlugin, String string, String string2, String string3, String string4) {
    }

    public Object getDimViewIdFromCache(String string) {
        return null;
    }

    public void cachePageId(Object pageCache, String string, String pageId) {
    }

    public void switchDimF7(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    public void upgradeIntercept(Object view, Object key) {
    }

    public void checkPermission(Object view, Object key) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void handInitMember(List initMember, Map parentMap, DynamicObjectCollection query, String parentNumber, Long parentId, Long parentMemberId, boolean flag, boolean isCross) {
    }

    public void addF7SelectListener(ReceiveParameterPlugin receiveParameterPlugin, String string) {
    }

    public void addF7SelectListener(EbDataUploadSchemeCMPlugin ebDataUploadSchemeCMPlugin, String string, String string2, String string3, String string4, String string5, String string6, String string7, String string8, String string9) {
    }

    public void addF7SelectListener(BgCentralSchemeEditPlugin bgCentralSchemeEditPlugin, String[] strings) {
    }

    public void switchSingleTreeF7(BeforeF7SelectEvent event, long bizRangeId, Object object) {
    }

    public void addF7SelectListener(RptSectionPlugin rptSectionPlugin, String[] strings) {
    }

    public Object getEntryValue(String dimKey, String string, int rowIndex) {
        return null;
    }

    public void openF7(BeforeF7SelectEvent evt, RptSectionPlugin rptSectionPlugin, BiConsumer biConsumer) {
    }

    public boolean notEmpty(Object id) {
        return false;
    }

    public void addObjOpLog(Object object, MultiLangEnumBridge opNameBridge, Set rptNumbers) {
    }

    public boolean isEmpty(Object id) {
        return false;
    }

    public void initMappingData(Object mapValues, Object mapDim) {
    }

    public void updateView(String string) {
    }

    public Object getBaseEditId(Object p1) {
        return null;
    }

    public EntryFieldGroupAp buildItemGroup(String string, String string2, String string3, String string4, Object p2) {
        return null;
    }

    public String getDimColTextKey(Object key) {
        return null;
    }

    public List<RowInfo> updateAggDataToForm(String entryKey, Object aggKeys, Object object, int indexOnPage, Object object2) {
        return null;
    }

    public BaseShowParameter getCollectBillForm(Object object) {
        return null;
    }

    public void buildEntry(String string, Collection valueData, Object valueUnit) {
    }

    public void handInitMember(List initMember, Map parentMap, List childList, Object longNumber, Long viewMemberId, Long memberId, boolean flag, Boolean isCross) {
    }

    public Object addClickListeners(String... strings) {
        return null;
    }

    public Object addItemClickListeners(String... strings) {
        return null;
    }
}
