/*
 * Backs a list page of dimension mapping records (entity bgm_targetschemedimmapper) that are
 * scoped to one model, and lets the user add, edit, delete and refresh them. The current model id
 * lives in the page cache under KEY_MODEL_ID, and getModelId falls back to the page's model field
 * when the cache is empty. The list filter, the add form, the edit form and the reference check
 * all read the model id through getModelId. Add and edit open a separate tab whose close callback
 * refreshes the list. Delete first asks for confirmation, then removes only selected records whose
 * usestatus is false.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List plugin for the mapping records; the platform calls its listener methods on toolbar clicks,
 * hyperlink clicks, F7 selection on the model field and fuzzy search.
 */
public class TargetSchemeDimMapperListPlugin extends AbstractFormPlugin implements ClickListener,ListRowClickListener,
        BeforeF7SelectListener,BasedataFuzzySearchListener {

    /**
     * Toolbar item keys handled in itemClick; ADD_NEW and MODIFY also serve as close-callback
     * action ids.
     */
    private static final String ADD_NEW = "tblnew";
    private static final String MODIFY = "tblmod";
    private static final String DEL = "tbldel";
    private static final String REFRESH = "tblrefresh";

    /**
     * Page cache key, and also a custom show parameter name, for the source business model id that
     * is passed on to the add form.
     */
    private static final String KEY_SCR_BUSMODEL_ID = "KEY_SCR_BUSMODEL_ID";

    /**
     * Callback id for the delete confirmation; confirmCallBack checks it before deleting.
     */
    private static final String DEL_CALLBACK = "del";

    /**
     * Result value that the confirm dialog reports when the user accepts.
     */
    private static final String YES = "Yes";


    /**
     * Attaches this plugin's handlers to the list control "billlistap" so that its data provider,
     * row clicks, hyperlinks, sorting and filter all go through this class.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getControl("billlistap");
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        billList.addListRowClickListener(this);
        billList.addHyperClickListener(this);
        billList.addListRowSortListeners(this::listRowSort);
        billList.addSetFilterListener(this::setFilter);
    }

    private void setFilter(SetFilterEvent e) {
        // Restricts the list to the current model. When no model is set, getModelId returns 0, so
        // the filter becomes model = 0.
        QFilter filter = new QFilter("model", "=",getModelId());
        e.getQFilters().add(filter);
    }

    private void listRowSort(ListRowSortEvent listRowSortEvent) {
        BillList billList = (BillList) listRowSortEvent.getSource();
        String key = billList.getKey();
        // Sort events are accepted only from the main list control; a sort triggers a full
        // refresh, which also clears the selection.
        if ("billlistap".equals(key)) {
            refreshData();
        }
    }

    private void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so that the total row count comes from getBillDataCount
        // instead of the page query. The count is written to the page cache under "listCount", and
        // getRealCount reads it back from there.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                int billDataCount = getBillDataCount();
                DynamicObjectCollection pageData = super.getData(start, limit);
                // Overrides the count the query computed, so paging follows the count from
                // getBillDataCount.
                this.getQueryResult().setDataCount(billDataCount);
                TargetSchemeDimMapperListPlugin.this.setCountCache("listCount", billDataCount);
                return pageData;
            }

            @Override
            public int getRealCount() {
                // Returns -1 when getData has not yet cached a count, because getCountCache maps
                // an empty entry to -1.
                return TargetSchemeDimMapperListPlugin.this.getCountCache("listCount");
            }
        });
    }

    /**
     * Reads an integer from the page cache and returns -1 when the entry is absent or empty. For
     * example, a stored "42" yields 42.
     */
    private int getCountCache(String key) {
        String count = getPageCache().get(key);
        if (StringUtils.isEmpty(count)) {
            return -1;
        } else {
            return Integer.parseInt(count);
        }
    }

    /**
     * Stores a count as text in the page cache. The value -1 is stored as null, so a later
     * getCountCache returns -1 again rather than parsing "-1".
     */
    private void setCountCache(String key, int count) {
        String countCache = null;
        if (count != -1) {
            countCache = String.valueOf(count);
        }
        getPageCache().put(key, countCache);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model field is a base data editor. Its F7 lookup is filtered in beforeF7Select, and
        // toolbar clicks are routed to itemClick.
        BasedataEdit model = (BasedataEdit) this.getControl("model");
        model.addBeforeF7SelectListener(this);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs only when the page data has a model property. The model then comes from the
        // KEY_MODEL_ID custom parameter passed in by the opener.
        if (((FormDataModel) e.getSource()).getProperty("model") != null) {
            Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // With no usable model id, the code shows a tip and returns early. The source business
            // model id is then not cached and the list is not refreshed.
            if(!IDUtils.isNotNull(modelId)){
                getView().showTipNotification(ResManager.loadKDString("请先选择体系","DimMemberMappingListPlugin_32",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            this.getModel().setValue("model", modelId);
            // Caching the id lets getModelId answer from the cache without reading the field.
            getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
        // Keeps the opener's source business model id, so that the add action can forward it to
        // the new mapping form.
        getPageCache().put(KEY_SCR_BUSMODEL_ID, getView().getFormShowParameter().getCustomParam(KEY_SCR_BUSMODEL_ID).toString());
        refreshData();
    }

    /**
     * click event of the button
     * @param evt event
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case ADD_NEW: {
                // Zero means that neither the page cache nor the model field holds a model, so the
                // add form is not opened.
                long modelId = this.getModelId();
                if (modelId == 0L) {
                    // select the model
                    getView().showTipNotification(ResManager.loadKDString("请选择体系", "TargetSchemeDimMapperListPlugin_0", "epm-eb-formplugin", new Object[0]));
                } else {
                    Map<String, Object> params = new HashMap<>(16);
                    // The add form receives the model id and the cached source business model id,
                    // which may be null if it was removed after a model change.
                    params.put("KEY_MODEL_ID", modelId);
                    params.put(KEY_SCR_BUSMODEL_ID, getPageCache().get(KEY_SCR_BUSMODEL_ID));
                    BaseShowParameter parameter=new BaseShowParameter();
                    parameter.setFormId("bgm_targetschemedimmapper");
                    parameter.setCustomParams(params);
                    parameter.setCaption(ResManager.loadKDString("维度承接映射新增", "TargetSchemeDimMapperListPlugin_1", "epm-eb-formplugin", new Object[0]));
                    parameter.setBillStatus(BillOperationStatus.ADDNEW);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The ADD_NEW action id makes closedCallBack refresh the list when the new tab
                    // is closed.
                    CloseCallBack closeCallBack = new CloseCallBack(this, ADD_NEW);
                    parameter.setCloseCallBack(closeCallBack);
                    getView().showForm(parameter);
                    writeLog("view",new MultiLangEnumBridge("新增", "TargetSchemeDimMapperListPlugin_9", "epm-eb-formplugin"),new MultiLangEnumBridge("新增成功", "TargetSchemeDimMapperListPlugin_10", "epm-eb-formplugin"));
                }
                break;
            }
            case MODIFY:
                BillList bl = (BillList) getView().getControl("billlistap");
                ListSelectedRowCollection sRows = bl.getSelectedRows();
                // Editing needs exactly one selected row; zero rows or several rows both show the
                // same tip.
                if (sRows.size() != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一行记录进行修改。", "TargetSchemeDimMapperListPlugin_2", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                // The selected row is read again from the control. It is the same single row that
                // was checked above.
                Object pkId = ((BillList) getView().getControl("billlistap")).getSelectedRows().get(0).getPrimaryKeyValue();
                modify(pkId);
                writeLog("update",new MultiLangEnumBridge("修改", "TargetSchemeDimMapperListPlugin_11", "epm-eb-formplugin"),new MultiLangEnumBridge("修改成功", "TargetSchemeDimMapperListPlugin_12", "epm-eb-formplugin"));
                break;
            case DEL: {
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Only the first selected row's primary key is checked for referencing schemes,
                // and that check decides which confirm text is shown. The actual deletion in
                // delMapping then covers every selected row.
                if (selectedRows.size() != 0) {
                    long primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
                    List<String> schemeNameList = checkTargetSchemeRecord(primaryKeyValue);
                    if (CollectionUtils.isNotEmpty(schemeNameList)) {
                        // The names of the referencing schemes are joined with commas into the
                        // warning text.
                        String schemeNameStr = String.join(",",schemeNameList);
                        getView().showConfirm(ResManager.loadResFormat("目标下达方案：%1，使用了维度承接映射的目标测算和承接业务模型组合，删除可能会影响相关的目标分解功能，确认删除？","TargetSchemeDimMapperListPlugin_7",
                                "epm-eb-formplugin", new Object[]{schemeNameStr}),
                                MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener(DEL_CALLBACK));
                    } else {
                        getView().showConfirm(ResManager.loadKDString("是否删除选择的数据？", "TargetSchemeDimMapperListPlugin_5", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener(DEL_CALLBACK));
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "TargetSchemeDimMapperListPlugin_4", "epm-eb-formplugin", new Object[0]));
                }
                break;
            }
            case REFRESH: {
                // refresh data
                this.refreshData();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 检查下达方案
     */
    private List<String> checkTargetSchemeRecord(long primaryKeyValue) {
        // Loads the mapping and takes the ids of its source (scrbussmodel) and target
        // (tarbussmodel) business models. It then queries bgm_targetschemerecord rows in the
        // current model where the owning scheme's bizctrl equals the source id and the row's own
        // bizctrl equals the target id. It returns one scheme name per matching row, so a name can
        // repeat, and an empty list means no scheme uses this pair.
        DynamicObject dimMapper = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bgm_targetschemedimmapper");
        DynamicObject scrBussModel = (DynamicObject) dimMapper.get("scrbussmodel");
        long scrBussModelId = scrBussModel.getLong("id");
        DynamicObject tarBussModel = (DynamicObject) dimMapper.get("tarbussmodel");
        long tarBussModelId = tarBussModel.getLong("id");
        QFilter model = new QFilter("model","=",this.getModelId());
        QFilter businessModel = new QFilter("targetscheme.bizctrl","=",scrBussModelId);
        QFilter bizCtrl = new QFilter("bizctrl","=",tarBussModelId);
        // 查询
        String selectFields = "targetscheme.name,desc";
        DynamicObjectCollection records = QueryServiceHelper.query("bgm_targetschemerecord", selectFields,new QFilter[]{model,businessModel,bizCtrl});
        return records.stream().map((e) -> e.getString("targetscheme.name")).collect(Collectors.toList());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            // Starts from any filters already set on the model editor, or from an empty list, and
            // adds the filters from ModelUtil so that the F7 list offers only the models those
            // filters allow.
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * model addValueChange event
     * @param e event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The property name is compared without regard to case.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            if (obj == null) {
                // Clearing the field also clears the cached id. getModelId then reads the now
                // empty field and returns 0.
                getPageCache().put("KEY_MODEL_ID", null);
            }
            if (obj instanceof DynamicObject) {
                // get the id of model and cache
                long modelId = ((DynamicObject) obj).getLong("id");
                getPageCache().put("KEY_MODEL_ID", Long.toString(modelId));
                // The cached source business model id is dropped when the model changes, so a
                // later add forwards null instead of the old value.
                getPageCache().remove(KEY_SCR_BUSMODEL_ID);
            }
             // The list is refreshed on every model change, including when the field is cleared.
             refreshData();
        }
    }

    /**
     * Clears the selection both in the selected-rows collection and on the control before
     * reloading, so that actions after the reload do not act on rows from before it.
     */
    protected void refreshData() {
        BillList billList = (BillList) this.getControl("billlistap");
        billList.getSelectedRows().clear();
        billList.clearSelection();
        billList.refreshData();
    }

    /**
     * get the model id
     */
    @Override
    public Long getModelId() {
        // The cache is checked first; for example, a cached "1001" yields 1001 without touching
        // the field. If the cache is empty, the id of the model field's value is used, and if the
        // form has no model property or the field is empty, the result is 0.
        long modelId = 0L;
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        } else {
            if (this.getModel().getProperty("model") != null) {
                DynamicObject model = (DynamicObject) this.getModel().getValue("model");
                if (model != null) {
                    modelId = model.getLong("id");
                }
            }
        }
        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // Only the add and edit tabs trigger a refresh when they close; other callbacks pass
        // through to the base class.
        if (ADD_NEW.equals(key) || MODIFY.equals(key)) {
            this.refreshData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // delete the mapping
        if (DEL_CALLBACK.equals(callBackId) && YES.equals(evt.getResultValue())) {
            delMapping();
        }
    }

    /**
     * delete the mapping records
     */
    private void delMapping() {
        // The delete set collects ids to remove, while the two number lists collect record numbers
        // for the failure and success logs.
        Set<Long> mappingIds = new HashSet<>(16);
        Set<Object> delete = new HashSet<>(16);
        Set<Long> queryId = new HashSet<>(16);
        List<String> noDelNumber = new ArrayList<>(16);
        List<String> delNumber = new ArrayList<>(16);
        // selected
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // The new blank object is used only to obtain the entity type for DeleteServiceHelper.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bgm_targetschemedimmapper");
        for (Object primaryKeyValue : primaryKeyValues) {
            long value = (Long) primaryKeyValue;
            queryId.add(value);
        }
        // The try-with-resources block closes the DataSet. Only rows whose id is among the
        // selected keys are read.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bgm_targetschemedimmapper",
                "id,model,number,usestatus", new QFilter[]{new QFilter("id", "in", queryId)}, null)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    boolean useStatus = row.getBoolean("usestatus");
                    // Enabled mappings (usestatus true) are kept and reported. For example, with
                    // three selected rows of which one is enabled, one number goes to the failure
                    // log and two ids are deleted, and both branches below run.
                    if (useStatus) {
                        noDelNumber.add(row.getString("number"));
                    } else {
                        delete.add(row.get("id"));
                        delNumber.add(row.getString("number"));
                    }
                }
            }
        }
        // Skipped records are reported with a tip shown for 5000 ms and a failure log entry that
        // lists their numbers and the message.
        if (noDelNumber.size() != 0) {
            String message = ResManager.loadKDString("启用状态的维度承接映射不允许删除。", "TargetSchemeDimMapperListPlugin_6", "epm-eb-formplugin", new Object[0]);
            this.getView().showTipNotification( message, 5000);
            writeLog(null,"delete",new MultiLangEnumBridge("删除", "TargetSchemeDimMapperListPlugin_13", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("编号“%1$s”删除失败，%2$s。", "TargetSchemeDimMapperListPlugin_15", "epm-eb-formplugin"),
                    new String[]{org.apache.commons.lang3.StringUtils.join(noDelNumber,","),message},false);
        }
        // Deletion runs only when at least one selected record is disabled, and it is followed by
        // a success notification and a log entry with the deleted numbers.
        if (delete.size() != 0) {
            DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), delete.toArray());
            BgMemMappingServiceHelper.clearCacheByMapping(mappingIds);
            String message = ResManager.loadKDString("删除成功", "TargetSchemeDimMapperListPlugin_8", "epm-eb-formplugin", new Object[0]);
            getView().showSuccessNotification(message);
            writeLog(null,"delete",new MultiLangEnumBridge("删除", "TargetSchemeDimMapperListPlugin_13", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("编号：%1$s，删除成功。", "TargetSchemeDimMapperListPlugin_14", "epm-eb-formplugin"),
                    new String[]{org.apache.commons.lang3.StringUtils.join(delNumber,",")});
        }
        // The list is refreshed whether or not anything was deleted, which also clears the
        // selection.
        this.refreshData();
    }

    /**
     * hyperLink event
     * @param hyperLinkClickEvent event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // Opens the last row in the current selection for editing. The selected rows are read
        // again from the control for the lookup.
        BillList bl = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection sRows = bl.getSelectedRows();
        Object pkId = ((BillList) getView().getControl("billlistap")).getSelectedRows().get(sRows.size() - 1).getPrimaryKeyValue();
        modify(pkId);
    }

    /**
     * open form
     * @param pkId pk
     */
    private void modify(Object pkId) {
        // The primary key must be a Long. The reference check decides the quoteFlag the edit form
        // receives: "1" when at least one scheme uses the mapping's business model pair, otherwise
        // "0".
        long primaryKeyValue = (Long) pkId;
        List<String> schemeNameList = checkTargetSchemeRecord(primaryKeyValue);
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "bgm_targetschemedimmapper");
        openParameter.put("pkId", String.valueOf(pkId));
        // The edit form receives the same model id that the list is filtered on.
        openParameter.put("KEY_MODEL_ID", this.getModelId());
        if (CollectionUtils.isNotEmpty(schemeNameList)) {
            openParameter.put("quoteFlag", "1");
        } else {
            openParameter.put("quoteFlag", "0");
        }
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The MODIFY action id makes closedCallBack refresh the list when the edit tab closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, MODIFY));
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Fuzzy search results for base data fields are rewritten by the shared
        // ControlModelFuzzySearchCommon instance.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }


}
