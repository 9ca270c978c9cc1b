// Stand-in, not the real class: a form plug-in's base; the view given by setView backs getView, getModel, getPageCache, getControl;
// getOrCacheObj keeps a value in the page cache.
package kd.bos.form.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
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
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.f7.DimMemberF7SelInfo;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.UserInfoOnPage;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class AbstractFormPlugin implements IFormPlugin, kd.bos.form.control.events.ClickListener, kd.bos.form.control.events.ItemClickListener {
    private IFormView hostView;

    protected kd.epm.eb.spread.template.ITemplateModel templateModel;

    public AbstractFormPlugin() {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public IPageCache getPageCache() {
        return hostView == null ? null : hostView.getPageCache();
    }

    public IFormView getView() {
        return hostView;
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void initialize() {
    }

    protected IDataModel getModel() {
        return hostView == null ? null : hostView.getModel();
    }

    public void afterBindData(EventObject e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void click(EventObject evt) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    /**
     * Registers nothing in this stub, unlike the platform's form plug-in base, which adds this
     * plug-in as the item-click listener of each toolbar named by the keys.
     */
    public void addItemClickListeners(String... keys) {
    }


    public void showListView(String formId, ListShowParameter listShowParameter, String billFormId) {
    }

    protected boolean isNewEbForm() {
        return false;
    }

    protected Long getUserId() {
        return kd.epm.eb.common.utils.UserUtils.getUserId();
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomFormParam(String key) {
        return (T) getView().getFormShowParameter().getCustomParam(key);
    }

    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void registerListener(EventObject e) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    // The product's page-cache helpers (getCache/putCache/...): values kept Base64-serialized in the page cache.
    public <T> T getCache(String key, Class type) {
        String value = getPageCache() == null ? null : getPageCache().get(key);
        try {
            return value == null ? null : kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(value);
        } catch (IllegalStateException | IllegalArgumentException e) {
            if (type == String.class) { // a text the page put into its cache as it is
                return (T) value;
            }
            throw e;
        }
    }

    public void removeCache(String key) {
        if (getPageCache() != null) {
            getPageCache().remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getCache(String key, Class type, Supplier supplier) {
        T value = getCache(key, type);
        return value != null || supplier == null ? value : (T) supplier.get();
    }

    public void putBase64Cache(String key, Object searchResult) {
        putCache(key, searchResult);
    }

    public <T> T getBase64Cache(String key) {
        return getCache(key, Object.class);
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    }

    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public boolean isEmptyStr(String value) {
        return value == null || value.isEmpty();
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }


    public <T extends kd.bos.form.control.Control> T getControl(Object colKey) {
        return hostView == null ? null : hostView.getControl(colKey);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }




    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void markNewEbForm(boolean newEbModel) {
    }

    public boolean isNotEmptyColl(Set oldPermCtrlDims) {
        return oldPermCtrlDims != null && !oldPermCtrlDims.isEmpty();
    }


    public String getClickCtrlKey(EventObject evt) {
        return null;
    }

    public void setBgDefaultBCR(String bizCtrlRange_key, boolean flag) {
    }

    public QingMeta getMeta(String pageId) {
        return null;
    }

    public QingData getData(String pageId, int startRow, int limit) {
        return null;
    }

    public kd.epm.eb.spread.control.ISpreadContainer getspreadContainer() {
        return null;
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
    }

    public void cacheSpreadManager() {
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

    public void beforeClick(BeforeClickEvent evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void destory() {
    }

    public void openF7(BeforeF7SelectEvent evt, Object dimensionCombinationEditNewPlugin, BiConsumer biConsumer) {
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Object referDigitKey, Object property) {
        // the product's helper: the model's value of the field, or (given a property name) that property of the
        // field's base data (an id kept in the field is its "id", its other properties those of the store record of that id)
        Object value = getModel() == null ? null : getModel().getValue(String.valueOf(referDigitKey));
        if (property == null || value == null) {
            return (T) value;
        }
        Object record = value instanceof kd.bos.dataentity.entity.DynamicObject ? value : "id".equals(property) ? null : kd.bos.runner.Store.recordOfId(value);
        return (T) (record != null ? ((kd.bos.dataentity.entity.DynamicObject) record).get(property) : "id".equals(property) ? value : null);
    }

    public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeEvent) {
    }

    public void addObjOpLog(String baseFormKey, String opName, MultiLangEnumBridge opNameBridge, String objNumber) {
    }

    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent checkboxEvent) {
    }

    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent checkEvent) {
    }

    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent docChangeEvent) {
    }

    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent valueEvent) {
    }

    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent reviseEvent) {
    }

    public void onSendOpenStatus(WebOfficeOpenStatusEvent openStatusEvent) {
    }

    public void addF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener analyseRptGenWebOfficePlugin, Object key) {
    }

    public void onProgress(ProgressEvent e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }



    public void addF7SelectListener(Function function, String[] keys) {
    }

    public List<Long> getBusModelIdsByExecute() {
        return null;
    }

    public List<Long> getBusModelIdsByMultiDim() {
        return null;
    }

    public void addF7SelectListener(Function function, String key) {
    }

    public String getPluginName() { // the name the host gives the plug-in: its class name
        return getClass().getName();
    }

    public Object getFocusEntryValue(String entryKey, String fieldKey, String property) {
        return null;
    }

    public void handle(InputStream inputStream) {
    }

    public String getBizCtrlRangeKey() {
        return null;
    }

    public boolean triggerPropChange() {
        return false;
    }

    public void dealModelChanged4Bg(PropertyChangedArgs e) {
    }

    public void putCache(String key, Object templateIds) {
        if (templateIds == null) {
            removeCache(key);
        } else if (getPageCache() != null) {
            getPageCache().put(key, kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(templateIds));
        }
    }

    public void afterLoadData(EventObject e) {
    }

    public void pageRelease(EventObject e) {
    }

    /** Stand-in: as getOrCacheObj; when nothing is cached, a new instance of the class. */
    public <T> T getOrCacheObjWithDef(Object dataIntegrationQueryList, Object defaultValue, String cacheKey, boolean flag, Class type, boolean flag2) {
        T value = getOrCacheObj(dataIntegrationQueryList, defaultValue, cacheKey, flag, type, flag2);
        try {
            return value != null ? value : (T) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public boolean notEmpty(Object id) {
        return !isEmpty(id);
    }

    /** Stand-in: a value given is kept in the page cache under the key and returned; else the current one, else the cached one. */
    public <T> T getOrCacheObj(Object clickEvent, Object defaultValue, String cacheKey, boolean flag, Class type, boolean flag2) {
        if (clickEvent != null) {
            getPageCache().put(cacheKey, kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(clickEvent));
            return (T) clickEvent;
        }
        if (defaultValue != null) {
            return (T) defaultValue;
        }
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(getPageCache().get(cacheKey));
    }

    public void selectMembers(Object view, Object model, Object dataDeletePlugin, Long modelId, Long busModelId, Long datasetId) {
    }

    public void registerListener(BeforeF7SelectEvent evt) {
    }

    public void afterSetBgDefaultField() {
    }

    public Object getEntryValue(String fieldKey, Object property, int rowIndex) {
        return null;
    }

    public Object getEntryValue(String entryKey, String fieldKey, String property, int row) {
        return null;
    }



    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    public void addClickListeners(Object downKey) {
    }

    public boolean hasVarType(Object id) {
        return false;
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

    public void partModel(Object modelEntity, int level, String number, String name, DynamicObject admin, IModelCacheHelper orCreate) {
    }

    public void reFillBreakLevelMemberTree(Object modelEntity, boolean flag) {
    }

    public void writeLog(Object number, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, Object billNo, String count, String billNos) {
    }

    public void beforeSetItemValue(BeforeSetItemValueEventArgs e) {
    }


    public void updateLabelValue(Object labelKey, Object count) {
    }

    public Object beforeFilterDimensionF7(long businessModelId, long dimensionId, List dimensionMemberRanges, Object beforeF7SelectEvent) {
        return null;
    }

    public void getOrCacheLastFocusUser(Object userId) {
    }

    public void setCheckBoxVal(Object boxKey, int rowIndex, boolean checked) {
    }

    public boolean isValidMetric(IModelCacheHelper modelCache, Object e) {
        return false;
    }

    public void addTitleRows(XSSFSheet sheet, Object startTitleNum, Object endTitleNum) {
    }

    public Boolean dealRowInfos(XSSFSheet sheet, List colList, IModelCacheHelper modelCacheHelper, Map rowInfos, Object p2) {
        return null;
    }

    public Object ListRowSelectAllEvent(Object event) {
        return null;
    }

    public Object ListRowClearAllEvent(Object event) {
        return null;
    }

    public List<BaseColumn> getFixFieldCols(Object fieldKeys, Object aPPROVE_NODE_NAMEs, int index) {
        return null;
    }

    public void addSearchListener(kd.bos.form.control.events.SearchEnterListener listener, String... keys) {
    }

    /**
     * Registers nothing in this stub, unlike the platform's form plug-in base, which adds this
     * plug-in as the click listener of each control named by the keys.
     */
    public void addClickListeners(String... keys) {
    }

    public void writeLog(Object number, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... selectedTargetUserStrs) {
    }

    public void addF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener, String... keys) {
    }
}
