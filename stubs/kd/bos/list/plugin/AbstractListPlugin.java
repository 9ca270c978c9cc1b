// Stand-in, not the real class: a list plug-in's base; the view given by setView backs getView, getModel, getPageCache, getControl.
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BaseDataColumnDependFieldSetEvent;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.QFBuilder;

public class AbstractListPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements kd.bos.form.plugin.IFormPlugin, kd.bos.form.control.events.ClickListener {
    private IFormView hostView;

    public kd.bos.logging.Log loggerv;

    public AbstractListPlugin() {
    }

    public void registerListener(EventObject e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public boolean isNewEbForm() {
        return false;
    }

    public void beforeBindData(EventObject e) {
    }

    public void setBgMarkBeforeBindData() {
    }

    public void setBgDefaultField() {
    }

    public void setView(IFormView formView) {
        this.hostView = formView;
    }

    public void setBgMarkOnSetView(IFormView formView) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void setOpenPageTime(PreOpenFormEventArgs e) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    public IFormView getView() {
        return hostView;
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public Long getUserId() {
        return kd.epm.eb.common.utils.UserUtils.getUserId();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    protected IDataModel getModel() {
        return hostView == null ? null : hostView.getModel();
    }

    public void destory() {
    }

    public void chat(ChatEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void initialize() {
    }

    public void click(EventObject evt) {
    }

    public IPageCache getPageCache() {
        return hostView == null ? null : hostView.getPageCache();
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    /**
     * Registers nothing, unlike the platform, which adds this plug-in as the item-click listener
     * of the toolbars with these keys, so itemClick is not reached that way here.
     */
    public void addItemClickListeners(String... keys) {
    }

    public void afterBindData(EventObject e) {
    }

    public void afterSetBgDefaultField() {
    }

    /**
     * Ignores both arguments, unlike the platform, which adds the listener to the search control
     * with that key.
     */
    public void addSearchListener(SearchEnterListener searchEnterListener, String key) {
    }

    public String getPluginName() { // the name the host gives the plug-in: its class name
        return getClass().getName();
    }

    public void customEvent(CustomEventArgs e) {
    }

    public kd.epm.eb.business.mutex.AppCacheMutexRequestService getAppCacheMutexRequestService() {
        return null;
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public Entity.ApproveBillInfo getApproveBillInfo() {
        return null;
    }

    public String switch4SubmitBill(String reportProcessStatus, Object id) {
        return null;
    }

    public void processMutex() {
    }

    public boolean isCentralBill() {
        return false;
    }

    public void lockItem4MutexLock() {
    }

    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
    }

    public void switchShowLeftPanel(boolean showLeftTree) {
    }


    public void initReportPlugin(String reporttype) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void workFlowStatusChanged() {
    }

    public QFilter setEntityFilter() {
        return null;
    }

    public void filterCurrentUser(QFBuilder qb) {
    }

    public String getMutexKey() {
        return null;
    }

    public String addCentralBillInfo(String mutexKey) {
        return null;
    }

    public void pageRelease(EventObject e) {
    }

    public void examineRemark(String number) {
    }

    public void versionConstrastRemark(Object versionConstrastDto) {
    }

    public Object getEntryValue(String fieldKey, String property, int i) {
        return null;
    }

    public void hideNoBgmdItem() {
    }

    public Set<String> getOnlyBgmd() {
        return null;
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }


    public void addClickListeners(Object filterKeys) {
    }

    public Object getFocusEntryValue(String entryKey, String fieldKey, String property) {
        return null;
    }

    public Object getCustomFormParam(String key) {
        return super.getCustomFormParam(key);
    }

    public void cacheApproveBillId(Object centralBill) {
    }

    public boolean notEmpty(Object value) {
        return super.notEmpty(value);
    }

    public void expandClick(ListExpandEvent e) {
    }

    public String getClickCtrlKey(EventObject evt) {
        return null;
    }

    public boolean isEmpty(Object selectRowIds) {
        return super.isEmpty(selectRowIds);
    }

    public void addObjOpLog(Object opName, MultiLangEnumBridge opNameBridge, List tempNumbers) {
    }

    public void addObjOpLog(Object opName, MultiLangEnumBridge opNameBridge, String objNumbers) {
    }

    public void baseDataColumnDependFieldSet(BaseDataColumnDependFieldSetEvent args) {
    }

    public void getEntityType(GetEntityTypeEventArgs args) {
    }

    public ControlFilters getControlFilters() {
        return null;
    }

    public void dealModelChanged4Bg(PropertyChangedArgs e) {
    }

    public Object getValue(String fieldKey, Object property) {
        // the product's helper: the model's value of the field, or (given a property name) that property of the
        // field's base data (an id kept in the field is its "id"), as in the form plug-in's
        Object value = getModel() == null ? null : getModel().getValue(fieldKey);
        if (property == null || value == null) {
            return value;
        }
        return value instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) value).get(property) : "id".equals(property) ? value : null;
    }

    public static void selectMembers(Object view, Object model, Object controlOperLogPlugin, Long bizModelId, Long busModelId, Object datasetId) {
    }

    public void doEBCheckPermission(String entityNumber, String permItemId, Object permItemDesc) {
        kd.epm.eb.common.permission.EBPermission.checkEntityItem(this, entityNumber, permItemId, permItemDesc);
    }

    public void selectMembers(Object view, Object model, Object bgDataAnalysePlugin, Long modelId, Long busModelId, Long datasetId, boolean flag, boolean flag2) {
    }

    public void selectMembers(Object view, Object model, Object bgDataToolsPlugin, Long modelId, Long busModelId, Long datasetId, boolean flag) {
    }

    public void selectMembers(Object view, Object model, Object bgBaseDataPlugin, Long modelId, Long busModelId, Long datasetId) {
    }

    /** The rows selected in the list (the runner's select:<id>). */
    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
    }

    public Object getFocusRowPkId() { // the focused row of the list billlistap (the row a link:, listrow: or select: event made current)
        return getView() instanceof kd.bos.runner.RunnerView
                ? ((kd.bos.list.BillList) ((kd.bos.runner.RunnerView) getView()).getControl("billlistap", kd.bos.list.BillList.class)).getFocusRowPkId() : null;
    }

    public List<Long> getSelectedMainOrgIds() { // the ids of the main-organisation filter the host gave the list
        QFilter org = getView() instanceof kd.bos.runner.RunnerView ? ((kd.bos.runner.RunnerView) getView()).getMainOrgFilter() : null;
        return org == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>((java.util.Collection<Long>) org.getValue());
    }

    public void writeLog(String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, Object objName) {
    }


    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    public void setCommonColumn(DynamicTextListColumn column, String fieldKey, String caption, String width) {
    }

    public void setCommonColumn(ComboListColumn column, String fieldKey, String caption, String width) {
    }

    public void setCommonColumn(ListColumn column, String fieldKey, String caption, String width) {
    }

    public String getCacheNodeId(Object pageCache) { // the tree node the page cached last (cacheNodeId)
        return ((kd.bos.form.IPageCache) pageCache).get("runner_cachenodeid");
    }

    public boolean hasVarType(Object nodeId) {
        return false;
    }

    public void cacheNodeId(Object pageCache, String nodeId) {
        ((kd.bos.form.IPageCache) pageCache).put("runner_cachenodeid", nodeId);
    }

    public Object beforePackageData(Object event) {
        return null;
    }

    public Object packageData(Object event) {
        return null;
    }

    public Object beforeCreateListColumns(Object event) {
        return null;
    }

    public <T extends kd.bos.form.control.Control> T getControl(Object controlNameFromTab) {
        return hostView == null ? null : hostView.getControl(controlNameFromTab);
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void clientCallBack(ClientCallBackEvent e) {
    }

    /**
     * Registers nothing, unlike the platform, which adds this plug-in as the click listener of
     * each control with these keys, so click is not called that way here.
     */
    public void addClickListeners(String... keys) {
    }

    /**
     * Ignores the listener and keys, unlike the platform, which adds the listener to each
     * base-data field with these keys.
     */
    public void addF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener, String... keys) {
    }
}
