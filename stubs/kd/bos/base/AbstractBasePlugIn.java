// Stand-in, not the real class: a base-data plug-in's base; the view given by setView backs getView, getModel, getPageCache, getControl,
// getCustomFormParam (the show parameter's custom param); getCentralAppShowInfo reads the show parameter's applyAuditParam.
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

public class AbstractBasePlugIn extends kd.bos.bill.AbstractBillPlugIn implements kd.bos.form.plugin.IFormPlugin, kd.bos.form.control.events.ClickListener {
    private IFormView hostView;

    public kd.bos.logging.Log logger = kd.bos.logging.LogFactory.getLog(getClass()); // the page's logger

    public AbstractBasePlugIn() {
    }

    public void registerListener(EventObject e) {
    }

    public IPageCache getPageCache() {
        return hostView == null ? null : hostView.getPageCache();
    }

    public IFormView getView() {
        return hostView;
    }

    public IDataModel getModel() {
        return hostView == null ? null : hostView.getModel();
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void click(EventObject evt) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public Long getUserId() {
        return super.getUserId();
    }

    /**
     * Registers nothing in this stub. The platform's form plug-in adds itself as click listener to
     * each named control, so here click is never raised for these keys.
     */
    public void addClickListeners(String... keys) {
    }

    /**
     * Empty in this stub as well. The platform adds this plug-in as item-click listener to each
     * named toolbar or menu, so itemClick is never raised for them here.
     */
    public void addItemClickListeners(String... keys) {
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


    public void onGetControl(OnGetControlArgs e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void afterSetBgDefaultField() {
    }

    public String getPluginName() { // the name the host gives the plug-in: its class name
        return getClass().getName();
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

    public <T extends kd.bos.form.control.Control> T getControl(Object fieldKey) {
        return hostView == null ? null : hostView.getControl(fieldKey);
    }

    public void openChartRangePage(Object analysisCanvasChartPieChildPlugin, IFormView view, String modelId, String datasetId, List dimensionRange, List dimMemberRange, String ctrlKey, Object caption, String viewKey) {
    }

    public void openDropdownConfig(Object analysisCanvasChartPieChildPlugin, IFormView view, Long modelId, String dimNumber, String relateId, String closeBack) {
    }

    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    }

    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    }

    public Object getCustomFormParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }


    /** Stand-in: the field's value, or the given property of it when it is a data object. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String fieldKey, Object property) {
        Object value = getModel() == null ? null : getModel().getValue(fieldKey);
        if (property != null && value instanceof kd.bos.dataentity.entity.DynamicObject) {
            value = ((kd.bos.dataentity.entity.DynamicObject) value).get(property.toString());
        }
        return (T) value;
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public FlexBDValueCondition filterConditionValue(FilterGrid filterGrid, Object number) {
        return null;
    }

    public void openWriteoffSchemeF7(BeforeF7SelectEvent beforeF7SelectEvent) {
    }



    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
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

    public void beforeBindData(EventObject e) {
    }

    public void setBgMarkBeforeBindData() {
    }

    public void setBgDefaultField() {
    }

    public void destory() {
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    public void addGItemClickListener(Object analyseReportFunctionPlugin) {
    }

    public void dealGuideItemClick(EventObject evt) {
    }

    public void onGuideItemClick(GuideItemClickEvent clickEvent) {
    }

    /** Stand-in: the guide's data, kept in the page cache (a value given is stored and returned). */
    public GuideData getOrCacheGuideData(Object guideData) {
        return getOrCacheObj(guideData, null, "GuideData", false, GuideData.class, false);
    }

    public void setViewItem(Object itemKey) {
    }

    /** Stand-in: the item of that key becomes the guide's edit item (its 1-based index the edit index). */
    public void setEditItem(Object itemKey) {
        GuideData guideData = getOrCacheGuideData(null);
        if (guideData != null && guideData.getItemList() != null) {
            for (int i = 0; i < guideData.getItemList().size(); i++) {
                if (java.util.Objects.equals(((kd.epm.eb.common.guide.GuideItem) guideData.getItemList().get(i)).getKey(), itemKey)) {
                    guideData.setEditIndex(i + 1);
                    getOrCacheGuideData(guideData);
                }
            }
        }
    }

    public String getGuidePanelKey() {
        return null;
    }

    public Control getItemControl(Object key) {
        return null;
    }

    public void openVarValSelForm(Object analyseReportEditPlugin) {
    }


    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
    }


    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        return null;
    }

    public CentralAppShowInfo getCentralAppShowInfo() {
        // the approval info the page was opened with (applyAuditParam, as the approval flow passes it), else none
        Object param = getView() == null ? null : getView().getFormShowParameter().getCustomParam("applyAuditParam");
        return param == null ? null : kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(param, CentralAppShowInfo.class);
    }

    public kd.bos.form.IPageCache getCacheOfPage() {
        return getPageCache(); // the page's cache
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

    public Set<String> getLogSignsFromForm() {
        return null;
    }

    public String getBillType() {
        return null;
    }

    public Map<String, String> getColumnMapDimNum() {
        return null;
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

    public void doEBCheckPermission(String entityNumber, String permItemId, String permItemDesc) {
        kd.epm.eb.common.permission.EBPermission.checkEntityItem(this, entityNumber, permItemId, permItemDesc);
    }

    public Log getLog() {
        return null;
    }

    public boolean isLockNotDetail(EntryTemplateConfig templateConfig, String entryKey, String dimNum, String dimKey, DynamicObject rowObj) {
        return false;
    }

    public Map<String, ControlDimMembInfo> getOrCacheRowDimContrlMemb(Object rowDimContrlMembs) {
        return null;
    }

    public List<Integer> getLockRowIndex(List rowNums, EntryTemplateConfig tempConfig, String entityKey, Map rowDimContrlMembs) {
        return null;
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void handInitMember(List initMember, Map parentMap, DynamicObjectCollection query, String parentNumber, Long parentId, Long parentMemberId, boolean isChild, boolean isCross) {
    }


    public Object getEntryValue(String dimKey, String fieldKey, int rowIndex) {
        return null;
    }

    public void openF7(BeforeF7SelectEvent evt, Object rptSectionPlugin, BiConsumer biConsumer) {
    }

    public boolean notEmpty(Object id) {
        return !isEmpty(id);
    }

    public void addObjOpLog(Object opName, MultiLangEnumBridge opNameBridge, Set rptNumbers) {
    }

    /** Stand-in: null, blank text, an empty collection, map or array, or the id 0. */
    public boolean isEmpty(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof CharSequence) {
            return id.toString().trim().isEmpty();
        }
        if (id instanceof java.util.Collection) {
            return ((java.util.Collection<?>) id).isEmpty();
        }
        if (id instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) id).isEmpty();
        }
        if (id.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(id) == 0;
        }
        return id instanceof Number && ((Number) id).longValue() == 0L;
    }

    public void initMappingData(Object mapValues, Object mapDim) {
    }

    public void updateView(String key) {
    }

    public Object getBaseEditId(Object baseEditName) {
        return null;
    }

    public EntryFieldGroupAp buildItemGroup(String groupKey, String nameKey, String numberKey, String groupName, Object setNumberEditBox) {
        return null;
    }

    public String getDimColTextKey(Object key) {
        return null;
    }

    public List<RowInfo> updateAggDataToForm(String entryKey, Object aggKeys, Object ignoreRowIds, int indexOnPage, Object aggType) {
        return null;
    }

    public BaseShowParameter getCollectBillForm(Object billType) {
        return null;
    }

    public void buildEntry(String entryKey, Collection valueData, Object valueUnit) {
    }

    public void handInitMember(List initMember, Map parentMap, List childList, Object longNumber, Long viewMemberId, Long memberId, boolean isChild, Boolean isCross) {
    }

    /**
     * Empty in this stub. The platform attaches the listener to each named base-data field's F7
     * selection, so the listener is never called here.
     */
    public void addF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener, String... keys) {
    }

    public void afterDeleteEntry(kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs e) {
    }

    public <T> T getOrCacheObjWithDef(Object value, Object def, String cacheKey, boolean flag, Class type, boolean flag2) {
        return super.getOrCacheObjWithDef(value, def, cacheKey, flag, type, flag2);
    }
}
