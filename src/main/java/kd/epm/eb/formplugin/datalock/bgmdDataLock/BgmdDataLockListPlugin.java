/*
 * Drives a list page for locking detail budget data: the user picks a model, business model,
 * period, version, data type, audit trail and dimension view in header fields, and the page shows
 * an entity tree whose boolean cells carry the lock state. The header values are read into a
 * DataLockPageUserSelect, remembered per user through UserSelectUtils, and used to load lock data
 * and build a BgmdEntityTree. That tree is serialized into the page cache under cacheRoot;
 * searches, lazy expands and cell toggles deserialize it and work on it through LazyTreeContainer
 * or BgmdDataLockUtils, and cell toggles write it back. Edits set a datachanged flag in the page
 * cache; saving hands the cached tree to BgmdDataLockService and clears the flag, while F7
 * selection, refresh and closing check the flag and prompt or refuse first.
 */
package kd.epm.eb.formplugin.datalock.bgmdDataLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.DataLockPageUserSelect;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.lazytree.LazyTreeUtils;
import kd.epm.eb.common.lazytree.bgmdDatalock.BgmdDataLockLazyTreeHandler;
import kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 明细数据锁
 */

public class BgmdDataLockListPlugin extends AbstractBaseListPlugin implements CommonMethod, EbMembPerm, BeforeF7SelectListener , TreeNodeQueryListener, HyperLinkClickListener {
    /**
     * Keys of the header fields; each is also the property name that propertyChanged,
     * beforeF7Select and getFilterByKey switch on.
     */
    private static final String MODEL = "model";
    private static final String BUSINESSMODEL = "businessmodel";
    private static final String PERIOD = "period";
    private static final String VERSION = "version";
    private static final String DATATYPE = "datatype";
    private static final String AUDITTRAIL = "audittrail";
    /**
     * Tree entry grid with one row per entity node; its non-header properties are the boolean lock
     * cells handled by propertyChangePeriod.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String DIMENSIONVIEW = "dimensionview";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these keys must be a basedata field on the form, because the helper casts its
        // control to BasedataEdit.
        this.registerBeforeF7SelectListener(MODEL, BUSINESSMODEL, PERIOD, VERSION, DATATYPE, AUDITTRAIL, DIMENSIONVIEW);

        Search search = this.getControl("searchap");
        if (search != null) {
            // Enter in the search box searches the tree; it is rebuilt from cacheRoot each time
            // because the tree exists only as a serialized copy in the page cache.
            search.addEnterListener(event -> {
                BgmdEntityTree treeRoot = (BgmdEntityTree) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
                new LazyTreeContainer(this.getModel(), this.getView(), new BgmdDataLockLazyTreeHandler(), (ITreeNode) treeRoot).search(event);
            });
        }
        this.addClickListeners(new String[]{"searchbefore", "searchnext"});

        // The grid must exist on the form; its hyperlink clicks reach hyperLinkClick, which
        // toggles lock cells.
        TreeEntryGrid entry = this.getControl(ENTRYENTITY);
        entry.addCellClickListener(this);
        entry.addHyperClickListener(this);
        this.addItemClickListeners(new String[]{"toolbar_main"});
    }

    private void registerBeforeF7SelectListener(String... f7keys) {
        for (String f7key : f7keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(f7key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the model the user last chose; when there is none, nothing is loaded until a
        // model is picked. The business model is looked up for that model and may be empty, in
        // which case the tree is built without lock data.
        long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (IDUtils.isNotEmptyLong(modelId)) {
            this.getModel().setValue(MODEL, modelId);

            long businessModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), modelId);
            if (IDUtils.isNotEmptyLong(businessModelId)) {
                this.getModel().setValue(BUSINESSMODEL, businessModelId);
            }

            this.initPageSelectAndEntryEntity(modelId, businessModelId);
        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        long modelId = this.getModelId();
        // Every toolbar action needs a model; getModelId returns 0 when the field is empty.
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "EbDataPermPlugin_3", "epm-eb-formplugin"));
            return;
        }

        String itemKey = evt.getItemKey();
        // Keys not matched here, including bar_addapprover and bar_showapply, do nothing.
        switch (itemKey) {
            //保存
            case "bar_save":
                this.saveData();
                break;
            case "btn_showlog":
                this.showLogPage();
                break;
            case "bar_refresh":
                this.refresh();
                break;
            case "bar_addapprover":
            case "bar_showapply":
            default:
        }
    }

    /**
     * Validates in order model, business model, then the five header selections, showing a tip for
     * the first problem and stopping. Only when the datachanged flag is set does it save the
     * cached tree with the view's usage and clear the flag, so callers can test isDataChanged
     * afterwards to learn whether the save went through.
     */
    private void saveData() {

        long modelId = this.getModelId();
        long businessModelId = this.getBusinessModelId();
        DataLockPageUserSelect dataLockPageUserSelect = this.getDataLockPageUserSelect();

        if (IDUtils.isEmptyLong(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DataLockListPlugin_6", "epm-eb-formplugin"));
            return;
        }
        if (IDUtils.isEmptyLong(businessModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "DataLockListPlugin_7", "epm-eb-formplugin"));
            return;
        }
        if (!this.checkDataLockPageUserSelect(dataLockPageUserSelect)) {
            this.shoWdataLockPageUserSelectTips(dataLockPageUserSelect);
            return;
        }

        // Nothing was edited, so success is reported without calling the service.
        if (!this.isDataChanged()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功，数据无变化。", "DataLockListPlugin_0", "epm-eb-formplugin"));

            return;
        }

        BgmdEntityTree treeRoot = (BgmdEntityTree) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));

        // The view field is non-null here because the selection check above requires a non-empty
        // view id, and that id is only filled from a non-null field value.
        String usage = ((DynamicObject) this.getModel().getValue(DIMENSIONVIEW)).getString("usage");
        BgmdDataLockService.getInstance().saveDataLock(modelId, businessModelId, dataLockPageUserSelect, treeRoot, usage);

        this.dataChange(false);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MetricMemberEdit_3", "epm-eb-formplugin"));

    }


    /**
     * searchbefore and searchnext step through search hits in the cached tree; the tree is not
     * re-cached afterwards.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key)) {
            BgmdEntityTree treeRoot = (BgmdEntityTree) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
            new LazyTreeContainer(this.getModel(), this.getView(), new BgmdDataLockLazyTreeHandler(), (ITreeNode) treeRoot).searchBefore();
        } else if ("searchnext".equals(key)) {
            BgmdEntityTree treeRoot = (BgmdEntityTree) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
            new LazyTreeContainer(this.getModel(), this.getView(), new BgmdDataLockLazyTreeHandler(), (ITreeNode) treeRoot).searchNext();
        }
    }

    private void showLogPage() {

    }

    /**
     * Rebuilds the grid from stored lock data. It does nothing without a tip while any header
     * selection is missing, and refuses with a tip while unsaved edits exist so they are not
     * overwritten.
     */
    private void refresh() {
        DataLockPageUserSelect dataLockPageUserSelect = this.getDataLockPageUserSelect();
        if (!this.checkDataLockPageUserSelect(dataLockPageUserSelect)) {
            return;
        }
        if (this.isDataChanged()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存再执行刷新。", "BgTaskExecutePlugin_31", "epm-eb-formplugin"));
            return;
        }

        this.initEntryEntity(this.getModelId().longValue(), this.getBusinessModelId(),this.getDataLockPageUserSelect());
    }

    /**
     * Restores the period, version, data type, audit trail and view saved for this business model,
     * empties whichever has no saved value, then builds the tree.
     */
    private void initPageSelectAndEntryEntity(long modelId, long businessModelId) {
        DataLockPageUserSelect dataLockPageUserSelect = UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), businessModelId, DataLockPageUserSelect.class);

        // Starts with all five keys and removes each one that gets restored, so the loop below
        // empties only fields without a saved value. Example: with only period and version saved,
        // data type, audit trail and view end up empty.
        Set<String> strings = new HashSet<>(16);
        strings.add(PERIOD);
        strings.add(VERSION);
        strings.add(DATATYPE);
        strings.add(AUDITTRAIL);
        strings.add(DIMENSIONVIEW);

        // Writing inside beginInit/endInit keeps these setValue calls from raising
        // propertyChanged, which would otherwise save the selection and rebuild the tree once per
        // field; updateView then shows the values.
        getModel().beginInit();
        if (dataLockPageUserSelect != null) {
            if (IDUtils.isNotEmptyLong(dataLockPageUserSelect.getPeriod())) {
                this.getModel().setValue(PERIOD, dataLockPageUserSelect.getPeriod());
                strings.remove(PERIOD);
            }
            if (IDUtils.isNotEmptyLong(dataLockPageUserSelect.getVersion())) {
                this.getModel().setValue(VERSION, dataLockPageUserSelect.getVersion());
                strings.remove(VERSION);
            }
            if (IDUtils.isNotEmptyLong(dataLockPageUserSelect.getDataType())) {
                this.getModel().setValue(DATATYPE, dataLockPageUserSelect.getDataType());
                strings.remove(DATATYPE);
            }
            if (IDUtils.isNotEmptyLong(dataLockPageUserSelect.getAuditTrail())) {
                this.getModel().setValue(AUDITTRAIL, dataLockPageUserSelect.getAuditTrail());
                strings.remove(AUDITTRAIL);

            }

            if (IDUtils.isNotEmptyLong(dataLockPageUserSelect.getViewId())) {
                this.getModel().setValue(DIMENSIONVIEW, dataLockPageUserSelect.getViewId());
                strings.remove(DIMENSIONVIEW);
            }
        }

        for (String string : strings) {
            getModel().setValue(string, null);
        }
        this.getModel().endInit();
        this.getView().updateView();

        // Passes the stored selection, which may be null or incomplete; the next method then skips
        // loading lock data.
        this.initEntryEntity(modelId, businessModelId,dataLockPageUserSelect);


    }

    /**
     * Loads lock data only when model, business model and all five selections are present;
     * otherwise buildTree receives a null map.
     */
    private void initEntryEntity(long modelId, long businessModelId,DataLockPageUserSelect dataLockPageUserSelect) {


        Map<String, Integer> dataLockData = null;
        if (IDUtils.isNotEmptyLong(modelId) && IDUtils.isNotEmptyLong(businessModelId) && checkDataLockPageUserSelect(dataLockPageUserSelect)) {
            dataLockData = BgmdDataLockService.getInstance().getDataLockData(modelId, businessModelId, dataLockPageUserSelect);
        }

        this.initEntryEntity(modelId, businessModelId, dataLockData);
    }


    /**
     * Reads the view id from the header fields rather than from the caller's selection. It then
     * builds, renders and caches the tree as cacheRoot, replacing any earlier tree along with its
     * unsaved cell edits.
     */
    private void initEntryEntity(long modelId, long businessModelId, Map<String, Integer> dataLockData) {


        DataLockPageUserSelect dataLockPageUserSelect = this.getDataLockPageUserSelect();
        long viewId = dataLockPageUserSelect.getViewId();

        BgmdEntityTree treeRoot = BgmdDataLockUtils.buildTree(modelId, businessModelId, dataLockData,viewId);
        new LazyTreeContainer(this.getModel(), this.getView(), new BgmdDataLockLazyTreeHandler(), (ITreeNode) treeRoot).initTree();
        this.getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(treeRoot));

    }

    /**
     * True only when the selection exists and all five ids are non-empty; it gates loading,
     * saving, refreshing and cell toggles.
     */
    private boolean checkDataLockPageUserSelect(DataLockPageUserSelect dataLockPageUserSelect) {
        if (dataLockPageUserSelect == null
                || IDUtils.isEmptyLong(dataLockPageUserSelect.getPeriod())
                || IDUtils.isEmptyLong(dataLockPageUserSelect.getVersion())
                || IDUtils.isEmptyLong(dataLockPageUserSelect.getDataType())
                || IDUtils.isEmptyLong(dataLockPageUserSelect.getAuditTrail())
                || IDUtils.isEmptyLong(dataLockPageUserSelect.getViewId())) {
            return false;
        }
        return true;
    }

    /**
     * Shows a tip only for the first missing value, checked in the order view, period, version,
     * data type, audit trail. Expects a non-null selection.
     */
    private void shoWdataLockPageUserSelectTips(DataLockPageUserSelect dataLockPageUserSelect) {

        if (IDUtils.isEmptyLong(dataLockPageUserSelect.getViewId())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择视图。", "DataLockListPlugin_9", "epm-eb-formplugin"));
        } else if (IDUtils.isEmptyLong(dataLockPageUserSelect.getPeriod())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择财年。", "DataLockListPlugin_1", "epm-eb-formplugin"));
        } else if (IDUtils.isEmptyLong(dataLockPageUserSelect.getVersion())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择版本。", "DataLockListPlugin_3", "epm-eb-formplugin"));
        } else if (IDUtils.isEmptyLong(dataLockPageUserSelect.getDataType())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据类型。", "DataLockListPlugin_4", "epm-eb-formplugin"));
        } else if (IDUtils.isEmptyLong(dataLockPageUserSelect.getAuditTrail())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择线索。", "DataLockListPlugin_5", "epm-eb-formplugin"));
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();


        if (MODEL.equals(key)) {
            // The first F7 opened while edits are unsaved is cancelled and a save prompt is shown.
            // The isfirst cache key then suppresses further prompts until confirmCallBack removes
            // it after the user answers.
            if (this.isDataChanged() && this.isFirst()) {
                this.getPageCache().put("isfirst", "true");
                e.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("数据已改变，确认保存数据？", "DynamicReportProcess_1", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("savedata"));

            }
            // The model F7 needs no prior selection, so it returns before the model check below.
            this.setFilter(e, MODEL);
            return;
        }

        // Every other F7 filters by the current model, so it shows a tip while no model is chosen.
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "EbShareDimensionDataListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        if (this.isDataChanged() && this.isFirst()) {
            this.getPageCache().put("isfirst", "true");
            e.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("数据已改变，确认保存数据？", "DynamicReportProcess_1", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("savedata"));

        }

        switch (key) {
            case BUSINESSMODEL:
            case PERIOD:
            case VERSION:
            case DATATYPE:
            case AUDITTRAIL:
            case DIMENSIONVIEW:
                setFilter(e, key);
                break;
        }
    }

    /**
     * Configures the F7 for a header field. A field whose key resolves to a system dimension opens
     * the member F7 for that dimension of the current model; any other field keeps a list filtered
     * by the model field's filters plus getFilterByKey. The period field is always treated as the
     * budget period dimension.
     */
    private void setFilter(BeforeF7SelectEvent e, String key) {
        if (this.getControl(key) != null) {
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(key);
            if (PERIOD.equals(key)) {
                dimensionEnum = SysDimensionEnum.BudgetPeriod;
            }
            if (dimensionEnum != null) {
                Long modelId = getModelId();
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimensionEnum.getNumber()), ListSelectedRow.class.getName());
                if (dimensionEnum == SysDimensionEnum.BudgetPeriod) {
                    // Periods are limited to levels up to 2, and the root cannot be picked.
                    f7Param.addCustomCommFilter(new QFilter("level", "<=", 2));
                    f7Param.setCanSelectRoot(false);
                } else {
                    f7Param.addCustomFilter(getFilterByKey(key));
                }
                f7Param.setCutTree(false);

                NewF7Utils.openF7(e, f7Param);
            } else {
                // The model control's QFilters, or a new list when it has none, are extended with
                // the field-specific filters and set as the list filter.
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(MODEL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                qFilterList.addAll(getFilterByKey(key));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

    /**
     * Returns the extra filters for a field key; keys not listed get an empty list.
     */
    private List<QFilter> getFilterByKey(String key) {
        switch (key) {
            case MODEL:
                return ModelUtil.getModelFilter(this.getView());
            case BUSINESSMODEL:
                return Collections.singletonList(new QFilter("model", "=", this.getModelId()));
            case DIMENSIONVIEW:
                // Takes the entity dimension's view for the current business model from the model
                // cache. The filter admits that view and views whose parent it is. Example: an
                // entity view id of 100 allows rows with id 100 or parent 100 within the current
                // model.
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
                Map<String, Long> viewsByBusModelIncludeBase = modelCache.getViewsByBusModelIncludeBase(this.getBusinessModelId());
                Long viewId = viewsByBusModelIncludeBase.get(SysDimensionEnum.Entity.getNumber());
                return Collections.singletonList(new QFilter("model", "=", this.getModelId()).and(new QFilter("id", "=", viewId).or("parent", "=", viewId)));
            case PERIOD:

                return Collections.singletonList(new QFilter("model", "=", this.getModelId()).and("level", "=", 2));
            case VERSION:
            case DATATYPE:
            case AUDITTRAIL:
                // Version, data type and audit trail members must be leaves of the current model.
                return Collections.singletonList(new QFilter("model", "=", this.getModelId()).and("isleaf", "=", true));
            default:
                return Collections.emptyList();
        }
    }

    /**
     * True when no save prompt is pending, that is, when the isfirst key is absent from the page
     * cache.
     */
    private boolean isFirst() {
        String isfirst = this.getPageCache().get("isfirst");
        return StringUtils.isEmpty(isfirst);
    }


    /**
     * 是否修改了数据
     */
    private boolean isDataChanged() {
        // The flag lives in the page cache; hyperLinkClick sets it, and saveData and
        // confirmCallBack clear it.
        String datachanged = this.getPageCache().get("datachanged");
        return !StringUtils.isEmpty(datachanged);
    }

    /**
     * 标记数据是否发生了变化
     */
    private void dataChange(boolean dataChange) {
        if (dataChange) {
            this.getPageCache().put("datachanged", "true");
        } else {
            this.getPageCache().remove("datachanged");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.isDataChanged()) {
            // Closing is blocked until the user answers. Yes saves the edits and closes once the
            // save succeeds.
            this.getView().showConfirm(ResManager.loadKDString("数据已更改，确认保存并退出？", "ControlRuleGroupAddPlugin_21", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles both prompts: savedata, raised by beforeF7Select, and isClose, raised by
        // beforeClosed.
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        if ("savedata".equals(key)) {
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                // Yes saves, then clears both the change flag and isfirst so the next F7 opens
                // without a prompt.
                this.saveData();

                this.dataChange(false);
                this.getPageCache().remove("isfirst");
            } else if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Cancel.getValue()) {
                // Cancel drops the edits. Clearing the flag first lets refresh pass its
                // unsaved-edits check and rebuild the grid from stored lock data.
                this.dataChange(false);
                this.getPageCache().remove("isfirst");
                this.registerListener(new EventObject(this.getView()));
                this.refresh();
            }
        } else if ("isClose".equals(key)) {
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                // saveData clears the change flag only on a successful save, so the page closes
                // only then; a validation tip leaves it open with the flag still set.
                this.saveData();
                if (!this.isDataChanged()) {
                    this.getView().close();
                }
            }
        }

    }

    /**
     * Maps the four dimension header fields to system dimension numbers; any other key, including
     * model, business model and view, yields an empty string.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        switch (controlKey) {
            case PERIOD:
                return SysDimensionEnum.BudgetPeriod.getNumber();
            case VERSION:
                return SysDimensionEnum.Version.getNumber();
            case DATATYPE:
                return SysDimensionEnum.DataType.getNumber();
            case AUDITTRAIL:
                return SysDimensionEnum.AuditTrail.getNumber();
            default:
                return "";
        }
    }

    /**
     * When true, propertyChanged ignores every change event. propertyChangedTitie sets it before
     * writing an old value back, so that write does not re-enter the handler.
     */
    private boolean dataChanged = false;

    /**
     * Header fields go to propertyChangedTitie; any other property is taken as a lock cell in the
     * entry grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (dataChanged) {
            return;
        }

        String name = e.getProperty().getName();
        if (MODEL.equals(name) || BUSINESSMODEL.equals(name)
                || PERIOD.equals(name) || VERSION.equals(name)
                || DATATYPE.equals(name) || AUDITTRAIL.equals(name)
                || DIMENSIONVIEW.equals(name)) {
            this.propertyChangedTitie(e);

        } else {
            this.propertyChangePeriod(e);
        }


    }

    /**
     * 更新单元格的数据
     */

    private void propertyChangePeriod(PropertyChangedArgs e) {
        // A cell toggle needs the view, whose usage is passed to the status change; without it a
        // tip is shown and the tree is left untouched.
        Object object = this.getModel().getValue(DIMENSIONVIEW);
        if (object == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择视图。", "DataLockListPlugin_9", "epm-eb-formplugin"));
            return;
        }
        String usage = ((DynamicObject) object).getString("usage");

        String propKey = e.getProperty().getName();
        // The changed cell holds a boolean; the first change entry gives the new value and the row
        // it belongs to.
        boolean newVal = (boolean) e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();


        IDataModel model = getModel();
        model.getEntryEntity(ENTRYENTITY);
        DynamicObject currRow = model.getEntryRowEntity(ENTRYENTITY, rowIndex);

        // The node is found inside the deserialized root, so changing it changes the tree that is
        // re-cached below.
        BgmdEntityTree rootNode = (BgmdEntityTree) SerializationUtils.deSerializeFromBase64(getPageCache().get("cacheRoot"));
        BgmdEntityTree currentNode = (BgmdEntityTree) LazyTreeUtils.getChildNodeByNodeId(currRow.getLong("id"), rootNode);
        BgmdDataLockUtils.changeNodePeriodStatus(currentNode, propKey, newVal,usage);

        BgmdDataLockLazyTreeHandler handler = new BgmdDataLockLazyTreeHandler();
        // Refills the edited row's cells from the updated node.
        handler.doFillEntryRow(currRow, currentNode);
        TreeEntryGrid entryGrid = (TreeEntryGrid) getView().getControl(handler.getEntryKey());

        //选中后重新绘制子节点和父节点状态
        fillEntityChildrenBox(model.getEntryRowCount(ENTRYENTITY ), model, ENTRYENTITY , rowIndex, handler, currentNode);
        fillEntityParentBox(model, ENTRYENTITY , rowIndex, handler, currentNode);

        // Writes the changed tree back so later saves, toggles and expands see it, then refreshes
        // the grid and keeps the edited row selected.
        getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(rootNode));
        getView().updateView(ENTRYENTITY );
        entryGrid.selectRows(rowIndex);
    }

    /**
     * 填充父节点 选中状态
     */
    private void fillEntityParentBox(IDataModel dataModel, String entryKey, int rowIndex, BgmdDataLockLazyTreeHandler handler, BgmdEntityTree currentNode) {

        // Rows are in tree order, so the parent row is searched upward by matching its id to this
        // row's pid. It is refilled from the node's parent, and the search repeats from there
        // until a row with pid 0 or a node without a parent. Example: row 7 with pid 40 finds row
        // 3 with id 40, refills it, then continues from row 3.
        Long perentId = (Long) dataModel.getEntryRowEntity(entryKey, rowIndex).getLong("pid");
        if (currentNode == null || currentNode.getParent() == null || perentId == 0L) {
            return;
        }
        for (int i = rowIndex - 1; i >= 0; i--) {
            DynamicObject parentRow = dataModel.getEntryRowEntity(entryKey, i);
            if (parentRow.get("id").equals(perentId)) {
                BgmdEntityTree parent = currentNode.getParent();
                handler.doFillEntryRow(parentRow, parent);
                fillEntityParentBox(dataModel, entryKey, i, handler, parent);
                break;
            }
        }
    }


    /**
     * 填充子节点选中状态
     */
    private int fillEntityChildrenBox(int allCount, IDataModel dataModel, String entryKey, int rowIndex, BgmdDataLockLazyTreeHandler handler, BgmdEntityTree currentNode) {
        // Walks the rows after rowIndex while their pid equals this row's id, refilling each from
        // the matching child node and recursing into group rows; returns the last row of the
        // subtree. Example: row 3 (id A), rows 4 and 5 under A, row 6 under row 5, row 7
        // elsewhere: row 5 recurses, refills row 6 and returns 6, then the outer loop reaches row
        // 7, sees another pid and returns 6.
        int endIndex = rowIndex;
        Long perentId = (Long) dataModel.getEntryRowEntity(entryKey, rowIndex).getLong("id");
        for (int i = rowIndex + 1; i < allCount; i++) {
            DynamicObject childRow = dataModel.getEntryRowEntity(entryKey, i);
            if (!childRow.get("pid").equals(perentId)) {
                endIndex = i - 1;
                break;
            }
            for (BgmdEntityTree child : currentNode.getChildren()) {
                if (child.getId().equals(childRow.getLong("id"))) {
                    handler.doFillEntryRow(childRow, child);
                    if (childRow.getBoolean("isGroupNode")) {
                        // Moves the loop index past the group's subtree by using the last row it
                        // returned.
                        i = fillEntityChildrenBox(allCount, dataModel, entryKey, i, handler, child);
                    }
                }
            }
        }
        return endIndex;
    }

    /**
     * 更新体系,业务模型,视图
     */
    private void propertyChangedTitie(PropertyChangedArgs e) {
        // Handles header changes; a field that becomes empty is put back to its old value instead
        // of being accepted.
        String name = e.getProperty().getName();
        Long modelId = this.getModelId();
        long businessModelId = this.getBusinessModelId();
        switch (name) {
            case MODEL:
                // Set before the possible restore below, so the setValue of the old value is
                // ignored by propertyChanged.
                dataChanged = true;
                if (IDUtils.isEmptyLong(modelId)){

                    getModel().setValue(MODEL, e.getChangeSet()[0].getOldValue());
                    return;
                }
                UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);

                // A BG model takes its default business model; other models take the one the user
                // last chose for them, which may be empty.
                if (ModelUtil.isBGModel(modelId)) {
                    DynamicObject val = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId);
                    businessModelId = val.getLong("id");
                } else {
                    businessModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), modelId);
                }
                // Written inside init so this value raises no second business-model change;
                // updateView shows it.
                getModel().beginInit();
                if (IDUtils.isEmptyLong(businessModelId)) {
                    this.getModel().setValue(BUSINESSMODEL, null);
                } else {
                    this.getModel().setValue(BUSINESSMODEL, businessModelId);
                }

                this.getModel().endInit();
                getView().updateView(BUSINESSMODEL);

                // Then restores that business model's saved selections and rebuilds the tree.
                this.initPageSelectAndEntryEntity(modelId, businessModelId);
                break;
            case BUSINESSMODEL:
                if (IDUtils.isEmptyLong(businessModelId)){
                    dataChanged = true;
                    getModel().setValue(BUSINESSMODEL, e.getChangeSet()[0].getOldValue());
                    return;
                }

                // Remembers the choice per model so afterCreateNewData and later model switches
                // can restore it.
                UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), modelId, businessModelId);

                dataChanged = true;
                this.initPageSelectAndEntryEntity(modelId, businessModelId);
                break;
            case PERIOD:
            case VERSION:
            case DATATYPE:
            case AUDITTRAIL:
            case DIMENSIONVIEW:
                // Emptying any of these five fields is undone by writing the old value back.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue == null) {
                    dataChanged = true;
                    this.getModel().setValue(name, e.getChangeSet()[0].getOldValue());
                    return;
                }

                DataLockPageUserSelect dataLockPageUserSelect = this.getDataLockPageUserSelect();

                // Saves the whole current selection for this business model, then rebuilds the
                // tree with it.
                UserSelectUtils.saveWholeUserSelectByBusinessModelId(this.getView(),businessModelId,dataLockPageUserSelect );
                this.initEntryEntity(modelId.longValue(), businessModelId,dataLockPageUserSelect);
                break;
        }
    }

    /**
     * Reads the five selection fields into a new object; the id of an empty field is left unset.
     */
    private DataLockPageUserSelect getDataLockPageUserSelect() {
        return this.putInDataLockPageUserSelect(new String[]{PERIOD, VERSION, DATATYPE, AUDITTRAIL, DIMENSIONVIEW});
    }


    private DataLockPageUserSelect putInDataLockPageUserSelect(String... propertys) {
        DataLockPageUserSelect dataLockPageUserSelect = new DataLockPageUserSelect();
        for (String property : propertys) {
            Object object = this.getModel().getValue(property);
            if (object != null) {
                dataLockPageUserSelect.putByPropertyName(property, ((DynamicObject) object).getLong("id"));
            }
        }
        return dataLockPageUserSelect;
    }

    /**
     * Returns 0 rather than null when no model is chosen, so callers compare with 0L or use
     * IDUtils.
     */
    public Long getModelId() {
        Object model = this.getModel().getValue(MODEL);
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        }
        return 0L;
    }

    public long getBusinessModelId() {
        Object businessmodel = this.getModel().getValue("businessmodel");
        if (businessmodel instanceof DynamicObject) {
            return ((DynamicObject) businessmodel).getLong("id");
        }
        return 0L;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Expands a node lazily from the cached tree; the tree is not re-cached here.
        BgmdEntityTree treeRoot = (BgmdEntityTree) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
        new LazyTreeContainer(this.getModel(), this.getView(), new BgmdDataLockLazyTreeHandler(), (ITreeNode) treeRoot).queryTreeNodeChildren(treeNodeEvent);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        // Ignored while any selection is missing. Otherwise it flips the clicked cell through
        // setValue, which raises propertyChanged and so runs propertyChangePeriod. It then sets
        // the change flag so save and the close and F7 prompts see the edit.
        DataLockPageUserSelect dataLockPageUserSelect = this.getDataLockPageUserSelect();
        if (!this.checkDataLockPageUserSelect(dataLockPageUserSelect)) {
            return;
        }

        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String propKey = hyperLinkClickEvent.getFieldName();
        String entryKey = ((EntryGrid) hyperLinkClickEvent.getSource()).getEntryKey();
        DynamicObject clickRow = getModel().getEntryRowEntity(entryKey, rowIndex);

        getModel().setValue(propKey, !clickRow.getBoolean(propKey));
        this.dataChange(true);

    }

    public String getBizCtrlRangeKey() {
        return BUSINESSMODEL;
    }

}
