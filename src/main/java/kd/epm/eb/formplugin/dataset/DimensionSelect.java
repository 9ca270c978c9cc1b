/*
 * Drives a dialog in which the user picks extra dimensions for a dataset. On creation it reads the
 * model, business model, dataset and already-used dimensions from the show parameters into the
 * page cache. It then fills the entry grid with the business model's dimensions, minus those
 * already used. The confirm button checks the selection against a cap of 17 dimensions and asks
 * for confirmation when budget templates already use the dataset. It then either returns the
 * selection to the parent at once or, when related accounts of other datasets lack the chosen
 * dimensions, first opens a modal handling page and returns its result with the selection.
 */
package kd.epm.eb.formplugin.dataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

public class DimensionSelect extends AbstractFormPlugin {

    /**
     * Page-cache key for the count of dimensions the dataset already has, Account included; it is
     * set only when the existdims parameter was passed.
     */
    private static final String CUR_DIMS = "curDims";

    private static final String BTN_SURE = "btnsure";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes toolbar clicks, including the close and confirm buttons, to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("model");
        String dims = (String) formShowParameter.getCustomParam("existdims");
        String dataset = (String) formShowParameter.getCustomParam("dataset");
        String bizModelId = (String) formShowParameter.getCustomParam("bizId");

        if (modelId != null) {
            // These puts must come before initEntryEntity, because queryDimension reads the
            // existing dimensions back from the page cache rather than from the show parameters.
            getPageCache().put("model", modelId);
            getPageCache().put("dims", dims);
            getPageCache().put("dataset", dataset);
            getPageCache().put("bizModelId", bizModelId);
            initEntryEntity(modelId, this.getModel(), bizModelId);
        }

    }

    // 初始化entity
    private void initEntryEntity(String modelId, IDataModel dataModel, String bizId) {

        List<Dimension> dims = queryDimension(modelId, bizId);
        // An empty result returns before the grid is cleared, so any rows already there remain.
        if (dims == null || dims.size() == 0) {
            return;
        }
        dataModel.deleteEntryData("entryentity");
        dataModel.batchCreateNewEntryRow("entryentity", dims.size());
        for (int i = 0; i < dims.size(); i++) {

            Dimension dimension = dims.get(i);

            // The number column is filled with the dimension id; getEntryEntityRows later reads it
            // back as an object carrying both id and number.
            dataModel.setValue("number", dimension.getId(), i);
            dataModel.setValue("name", dimension.getName(), i);
            dataModel.setValue("shortnumber", dimension.getShortNumber(), i);

            // The preset flag is stored as the text 1 or 0 in the issysdimension column.
            final Boolean isSys = dimension.isPreset();
            String isSysPreset = "0";
            if (isSys) {
                isSysPreset = "1";
            }
            dataModel.setValue("issysdimension", isSysPreset, i);

        }

        getView().updateView("entryentity");
    }

    private List<Dimension> queryDimension(String modelId, String bizId) {

        String dims = getPageCache().get("dims");

        List<String> list = new ArrayList<>();
        if (dims != null) {
            // existdims arrives as a Base64-serialized collection of dimension numbers. Account is
            // appended so it is never offered, and the stored count includes it; for example, 5
            // existing numbers give a count of 6.
            list.addAll((Collection) SerializationUtils.deSerializeFromBase64(dims));
            list.add(SysDimensionEnum.Account.getNumber());
            getPageCache().put(CUR_DIMS, String.valueOf(list.size()));
        }

        Long model = IDUtils.toLong(modelId);
        // An unparsable or empty model id yields an empty list, so the grid is left untouched.
        if (IDUtils.isNull(model)) {
            return new ArrayList<>(0);
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(model);
        if (orCreate == null) {
            return new ArrayList<>();
        }

        // Only dimensions belonging to the given business model are candidates.
        List<Dimension> dimensionList = orCreate.getDimensionListByBusModel(IDUtils.toLong(bizId));

        if (CollectionUtils.isEmpty(dimensionList)) {
            return new ArrayList<>(0);
        }

        List<Dimension> dimlist = new ArrayList<>();
        for (Dimension dimension : dimensionList) {
            // Filtering by number keeps only dimensions the dataset does not already use.
            if (!list.contains(dimension.getNumber())) {
                dimlist.add(dimension);
            }

        }
        return dimlist;

    }
    /**
     * 获取选中的数据
     */

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("close".equals(key)) {
            getView().close();
        }

        if (BTN_SURE.equals(key)) {
            EntryGrid entryGrid = this.getControl("entryentity");

            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择一条数据。", "DimensionSelect_0", "epm-eb-formplugin"));
                return;
            }

            // CUR_DIMS is absent when the dialog was opened without existdims, so no allowance can
            // be computed.
            if (getPageCache().get(CUR_DIMS) == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("数据集维度不存在。", "DimensionSelect_5", "epm-eb-formplugin"));
                return;
            }
            
            // Example: with a cached count of 6 the user may add 17 - 6 = 11 dimensions, and
            // selecting 12 rows shows the tip for 3000 ms and stops. The placeholders map %1 to
            // the cap, %2 to the allowance and %3 to the selected count.
            int existCount = Integer.parseInt(getPageCache().get(CUR_DIMS));
            final int max = 17;
            int allowAddCount = max - existCount;
            if (rows.length > allowAddCount) {
                getView().showTipNotification(
                        ResManager.loadResFormat("数据集最多允许选择“%1”个维度，当前已选%3个，可选%2个。",
                                "DimensionSelect_1", "epm-eb-formplugin",
                                max, allowAddCount, rows.length),
                        3000);
                return;
            }
            
            validateTemplate();
        }

    }

    /**
     * Checks whether any eb_templateentity row belongs to this model and dataset. If one does, the
     * user must confirm first; otherwise the selection is returned at once. The model id comes
     * from the show parameter and the dataset id from the page cache.
     */
    private void validateTemplate(){
        Object model = getView().getFormShowParameter().getCustomParam("model");
        String dataset = getPageCache().get("dataset");

        QFilter qFilter = new QFilter("model", "=", Long.parseLong(model.toString()));
        qFilter.and("dataset", "=", Long.parseLong(dataset));

        boolean exists = QueryServiceHelper.exists("eb_templateentity", qFilter.toArray());

        if(exists){
            String msg = ResManager.loadKDString("预算模板已存在，添加维度后，会自动在模板中补充该维度，且维度不允许删除，请确认。",
                "DimensionSelect_6", "epm-eb-formplugin");
            String title = ResManager.loadKDString("数据集引用校验。", "DimensionSelect_7", "epm-eb-formplugin");

            // The answer arrives in confirmCallBack under the id dataset_callback.
            this.getView().showConfirm(title, msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("dataset_callback"));
        }else{
            setReturnData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("dataset_callback".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only a result whose value equals MessageBoxResult.Yes continues; any other answer
            // leaves the dialog open with its selection.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                setReturnData();
            }
        }
    }

    /**
     * A dataset without account members, or one whose related accounts elsewhere already carry
     * every chosen dimension, closes with action id addDimensionNoDeal. Otherwise the handling
     * page opens and this dialog stays open until that page closes. A missing cached dataset falls
     * back to id 0.
     */
    private void setReturnData(){
        Long datasetId = 0L;
        if (getPageCache().get("dataset") != null) {
            datasetId = Long.valueOf(getPageCache().get("dataset"));
        }

        if (!existAccount(datasetId)) {
            // The action id is overwritten on the caller's close callback so the parent can tell
            // this plain return apart from the handling-page path.
            this.getView().getFormShowParameter().getCloseCallBack().setActionId("addDimensionNoDeal");
            setReturnDataToParent();
            getView().close();
        } else {
            if (existNeedDeal(datasetId)) {

                openDealPage();
            } else {
                this.getView().getFormShowParameter().getCloseCallBack().setActionId("addDimensionNoDeal");
                setReturnDataToParent();
                getView().close();
            }
        }
    }
    /**
     * True when at least one epm_accountmembertree row belongs to the dataset.
     */
    private boolean existAccount(Long datasetid) {
        boolean isExist = QueryServiceHelper.exists("epm_accountmembertree", new QFilter[] {
                new QFilter("dataset", "=", datasetid)});
        return isExist;
    }

    /**
     * Returns true as soon as one other dataset lacks any selected dimension number in its
     * entryentity rows, where that dataset holds an account whose relatedaccount points at an
     * account of this dataset. Example: this dataset's account is related from dataset D, whose
     * dimensions are Entity and Period. Choosing Entity and Product then returns true, because
     * Product is missing from D.
     */
    private boolean existNeedDeal(Long datasetid) {
        List<String> addDimNumber = new ArrayList<>(getEntryEntityRows().values());
        List<Long> accountIds = new ArrayList<>();
        List<String> dimnumber = new ArrayList<>();
        // datasetid下的科目
        QFilter qFilter = new QFilter("dataset", "=", datasetid);
        DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree",
                "id", new QFilter[] {qFilter});
        for (DynamicObject account : accounts) {
            accountIds.add(account.getLong("id"));
        }


        // 查找关联科目 relatedaccount
        QFilter datasetQf = new QFilter("dataset", "!=", datasetid);
        QFilter accountQf = new QFilter("relatedaccount", "in", accountIds);
        DynamicObject[] relateAccount =
                BusinessDataServiceHelper.load("epm_accountmembertree", "id,name,number,dataset",
                        new QFilter[] {datasetQf, accountQf});

        Set<DynamicObject> datasets = new HashSet<>();
        for (DynamicObject dynamicObject : relateAccount) {
            DynamicObject dataset = dynamicObject.getDynamicObject("dataset");
            // Related accounts without a dataset are skipped.
            if (dataset != null) {
                datasets.add(dataset);
            }
        }
        for (DynamicObject dynamicObject : datasets) {
            // Cleared for each dataset so every containment check sees only that dataset's
            // dimension numbers.
            dimnumber.clear();
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                dimnumber.add(object.getString("datasetdim.number"));
            }
            if (!dimnumber.containsAll(addDimNumber)) {
                return true;
            }
        }
        return false;
    }

    // 打开处理界面
    private void openDealPage() {
        // Passes the model, the dataset and the Base64-serialized id-to-number map of selected
        // dimensions to the modal eb_dealrelate form. Its close comes back to closedCallBack under
        // the action id dealpage.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("model", getPageCache().get("model"));
        Map<Long, String> dims = getEntryEntityRows();
        formShowParameter.setCustomParam("dims", SerializationUtils.serializeToBase64(dims));
        formShowParameter.setCustomParam("dataset", getPageCache().get("dataset"));
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_dealrelate");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "dealpage");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void setReturnDataToParent() {
        Map<Long, String> dims = getEntryEntityRows();
        // The parent receives a Base64 string of the id-to-number map, the same encoding used for
        // the dims sent to the handling page.
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(dims));
    }

    /**
     * Builds a map from dimension id to dimension number out of the currently selected grid rows.
     * It rereads the grid on each call, so the selection must still be in place; duplicate ids
     * collapse into one entry.
     */
    private Map<Long, String> getEntryEntityRows() {

        EntryGrid eg = this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        Map<Long, String> dimMaps = new HashMap<>(rows.length);
        for (int row : rows) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("number", row);
            dimMaps.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        return dimMaps;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("dealpage".equals(key)) {
            Object data = closedCallBackEvent.getReturnData();
            // A null result, as when the handling page closes without returning data, leaves this
            // dialog open and sends nothing to the parent.
            if (data == null) {
                return;
            }
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) data;
            // On this path the parent receives a one-entry map keyed by the selection map, with
            // the handling page's collection as its value, instead of the Base64 string of the
            // plain path.
            Map<Map<Long, String>, DynamicObjectCollection> dMap = new HashMap<>();
            dMap.put(getEntryEntityRows(), dynamicObjects);
            getView().returnDataToParent(dMap);
            getView().close();
        }
    }
}
