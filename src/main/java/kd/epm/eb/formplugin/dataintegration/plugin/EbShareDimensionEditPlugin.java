/*
 * Drives the edit form for a shared-dimension record, which holds a model, a business model, a
 * dimension, a bill with its field, and an entry grid of dimension member ranges. The model id is
 * resolved on create from the custom parameter or the parent page cache and kept in page cache
 * under "KEY_MODEL_ID", which getModelId reads first. Field changes in propertyChanged clear the
 * fields that depend on them, and beforeF7Select filters each picker by the values already chosen.
 * Dialogs return through closedCallBack by action id, and the "dimrang" result rewrites the entry
 * rows, the range JSON field and the page-cache copy of that JSON.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.DimensionUtil;

/**
 * The class registers itself as the F7 listener for the dimension, bizmodel and bill fields in
 * registerListener, so beforeF7Select handles all three pickers.
 */
public class EbShareDimensionEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * The same key is used by a click control and by a toolbar item, and both open the member
     * range selector.
     */
    private static final String SELECTDIMENSIONRANG = "selectdimensionrang";
    private static final String ENTRYENTITY = "dimentity";
    private static final String MODEL = "model";

    private static final String BIZMODEL = "bizmodel";                //业务模型

    private static final String DIMENSION = "dimension";              //维度

    private static final String APP = "app";                          //应用

    private static final String CLOUD = "cloud";                      //云

    private static final String BILL = "bill";                        //单据

    private static final String FIELD = "field";                      //字段

    /**
     * Holds the JSON list of member maps written by doFillDimEntry. The same string is also cached
     * per dimension by setDimensionRangeCache.
     */
    private static final String DIMENSIONRANGE = "dimensionrangejson";//维度成员范围配置

    /**
     * Form id of the bill list that replaces the default bill picker in beforeF7Select.
     */
    public final static String EB_ADDINSIDEBILL = "eb_addinsidebill";

    private static final String FIELDNUMBER = "fieldnumber";//字段编码



    //分录字段标识
    private static final String MEMBERID = "memberid";
    private static final String MEMBERNUMBER = "membernumber";
    private static final String MEMBERNAME = "membername";
    private static final String MEMBER_RANGE = "memberrange";
    private static final String MEMBER_VIEW_ID = "memberviewid";

    /**
     * getDimensionList writes the dimension numbers of the chosen business model here as JSON, but
     * only when the list is non-empty.
     */
    private final static String CACHE_DIMS = "cache_dims";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model field is locked because its value is supplied by initModelId rather than
        // entered by the user.
        getView().setEnable(false, MODEL);
        initModelId();
    }

    private void initModelId() {

        // The custom parameter takes priority, and the parent view's page cache is the fallback
        // when it is empty.
        String modelId = (String) getView().getFormShowParameter().getCustomParam(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            modelId = getView().getParentView().getPageCache().get("KEY_MODEL_ID");
        }
        // When both sources give null, the field and the cache stay unset, and getModelId later
        // falls back to the field value or throws.
        if (modelId != null) {
            getModel().setValue(MODEL, modelId);
            // Caching the id lets getModelId answer without reading the model field.
            getPageCache().put("KEY_MODEL_ID", modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //修改状态下
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
            addDimensionFilter(model);
            DynamicObject dimension = (DynamicObject) getModel().getValue(DIMENSION);
            String jsonString = (String) getModel().getValue(DIMENSIONRANGE);
            setDimensionRangeCache(dimension, jsonString);
            String strModelId = getPageCache().get("KEY_MODEL_ID");
            // The cache is filled only when empty, so an id already put there by initModelId keeps
            // priority.
            if (StringUtils.isEmpty(strModelId) && model != null) {
                getPageCache().put("KEY_MODEL_ID", model.getString("id"));
            }
            //设置编码不可编辑
            getView().setEnable(false, new String[]{"number"});
            getView().setVisible(Boolean.FALSE, "bar_delete");
        } else if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            getView().setEnable(true, new String[]{"number"});
        }
        getView().setEnable(false, "saveandnew", "model");
        // Clears the dirty flag after the programmatic setup above, so merely opening the form
        // does not count as an unsaved change.
        getModel().setDataChanged(false);
        getView().setVisible(Boolean.FALSE, "bar_disable");
        getView().setEnable(Boolean.FALSE, "bar_disable");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (SELECTDIMENSIONRANG.equals(key)) {
            openDimensionMemberRangeSelect();
        } else if (FIELD.equals(key)) {
            showSelectFieldForm();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (SELECTDIMENSIONRANG.equals(itemKey)) {
            openDimensionMemberRangeSelect();
        }
    }

    /**
     * Requires a bill. Its number and name are passed to the field selection form, and the chosen
     * field comes back under the action id "selectField".
     */
    private void showSelectFieldForm() {
        DynamicObject bill = (DynamicObject) getModel().getValue(BILL);
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("未选择单据", "EbShareDimensionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fieldselectform");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("billNumber", bill.getString("number"));
        formShowParameter.setCustomParam("billName", bill.getString("name"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectField"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds the range selector parameters from the current entry rows, so the dialog shows the
     * existing selection. It throws when no dimension is chosen, and the result returns as
     * "dimrang".
     */
    private void openDimensionMemberRangeSelect() {
        DynamicObject dimension = (DynamicObject) getModel().getValue(DIMENSION);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("未选择维度", "EbShareDimensionEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        // viewId starts at 0 and is replaced by a row's view id only while IDUtils.isNull still
        // holds for the current value, so the first row that sets it wins.
        long viewId = 0;
        String number = dimension.getString("number");
        RangeF7Param param = new RangeF7Param();
        CloseCallBack closeCallBack = new CloseCallBack(this, "dimrang");
        param.setCloseCallBack(closeCallBack);
        param.setNeedPermCheck(true);
        param.setEnableView(true);

        DynamicObjectCollection entity=  getModel().getEntryEntity(ENTRYENTITY);
        if (entity!=null && !entity.isEmpty()){
            List<MemberCondition> members = new ArrayList<>(entity.size());
            for (DynamicObject dynamicObject : entity) {
                // Each row becomes a condition of member number, name and stored range, with the
                // third argument passed as null.
                members.add(new MemberCondition(dynamicObject.getString(MEMBERNUMBER), dynamicObject.getString(MEMBERNAME),
                        null, dynamicObject.getString(MEMBER_RANGE)));
                if (IDUtils.isNull(viewId)) {
                    viewId = dynamicObject.getLong(MEMBER_VIEW_ID);
                }
            }
            param.setCon_list(members);
        }
        param.setBizModelId((Long) getValue(BIZMODEL, "id"));
        // The Account dimension is further limited to members in the datasets of the selected
        // business model.
        if (SysDimensionEnum.Account.getNumber().equals(number)) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("dataset", "in",
                    BusinessModelServiceHelper.getInstance().queryDataSetIds(param.getBizModelId())));
            param.setqFilters(builder.toList());
        }
        // Offers the user seven range choices, from the member only up to all descendants and the
        // detail and non-detail variants.
        param.setUserRange(CollectionUtils.asList(
                String.valueOf(RangeEnum.ONLY.getIndex())
                , String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex())
                , String.valueOf(RangeEnum.DIRECTSUB.getIndex())
                , String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())
                , String.valueOf(RangeEnum.ALL.getIndex())
                , String.valueOf(RangeEnum.ALL_DETAIL.getIndex())
                , String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())
        ));
        // getModelId throws when neither the page cache nor the model field provides an id.
        CustomF7utils.openCustomF7Range(getModelId(), number, viewId, getView(), param);
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain", "advcontoolbarap");
        BasedataEdit dimension = this.getControl("dimension");
        dimension.addBeforeF7SelectListener(this);
        BasedataEdit bizModel = this.getControl("bizmodel");
        bizModel.addBeforeF7SelectListener(this);
        BasedataEdit bill = this.getControl("bill");
        bill.addBeforeF7SelectListener(this);
        addClickListeners("selectdimensionrang", "field");
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter) e.getSource();
        // Sets the "noNeedDefaultQFilter" custom parameter to null on the custom control's show
        // parameter.
        baseShowParameter.setCustomParam("noNeedDefaultQFilter", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A new model clears the business model, dimension, range JSON and entry rows, then
        // refilters the dimension picker by the new model.
        if (MODEL.equals(name)) {
            clearData(true);
            DynamicObject model = (DynamicObject) e.getProperty().getValue(getModel().getDataEntity());

            addDimensionFilter(model);
        } else if (BIZMODEL.equals(name)) {
            clearData(false);
        } else if (DIMENSION.equals(name)) {
            // Member rows belong to the previous dimension, so they are dropped when the dimension
            // changes.
            getModel().deleteEntryData(ENTRYENTITY);
        } else if (BILL.equals(name)) {
            // A new bill invalidates the chosen field and the derived app and cloud values. The
            // app and cloud are then looked up again from the bill's form metadata.
            getModel().setValue(FIELD, "");
            getModel().setValue(FIELDNUMBER, "");
            getModel().setValue(APP, null);
            getModel().setValue(CLOUD, null);
            getModel().setDataChanged(false);
            DynamicObject dynamicObject = (DynamicObject) e.getProperty().getValue(getModel().getDataEntity());
            if (dynamicObject != null) {
                dealWithBillCloseCallBack(dynamicObject.getString("id"));
            }

        }
    }

    /**
     * 维度数据过滤
     * @param model
     */
    private void addDimensionFilter(DynamicObject model){
        // With no model, whatever filter the dimension control already has is left in place.
        if (model == null){
             return;
        }

        BasedataEdit dimension =  (BasedataEdit)this.getControl(DIMENSION);
        List<QFilter> qFilters = dimension.getQFilters();
        if (qFilters == null){
            qFilters = new ArrayList<>(1);
        }
        // Clearing before adding keeps exactly one model filter, so repeated model changes replace
        // the condition instead of stacking conflicting ones.
        qFilters.clear();
        qFilters.add(new QFilter("model", "=" , model.getPkValue()));

        dimension.setQFilters(qFilters);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // For the bill picker, the default list is swapped for a modal 1200x680 list limited to
        // bill-form models. Its selection returns under the action id BILL.
        if (BILL.equals(name)){
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCloseCallBack(new CloseCallBack(this, BILL));
            listShowParameter.setFormId(EB_ADDINSIDEBILL);
            listShowParameter.setCaption(ResManager.loadKDString("单据选择列表","EbShareDimensionEditPlugin_3", "epm-eb-formplugin", new Object[0]));
            listShowParameter.setShowTitle(true);
            listShowParameter.setStatus(OperationStatus.ADDNEW);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setHeight("680");
            css.setWidth("1200");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            beforeF7SelectEvent.setFormShowParameter(listShowParameter);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("modeltype","=","BillFormModel"));
        }else if (BIZMODEL.equals(name)){
            // The business model picker needs a model first. Without one it shows a tip and
            // cancels the picker.
            DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择体系","EbShareDimensionEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("model", "=", model.getLong("id")));
        }else if (DIMENSION.equals(name)) {
            DynamicObject bizModel = (DynamicObject) getModel().getValue(BIZMODEL);
            if (bizModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择业务模型。","EbShareDimensionEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Dimensions are limited to the numbers used by the business model and to the current
            // model. A missing model is filtered as id 0.
            List<String> dimensions = getDimensionList(bizModel.getLong("id"));
            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("number", "in", dimensions));

            DynamicObject model = (DynamicObject) getModel().getValue("model");
            Long modleId = model == null ? 0 : model.getLong("id");
            qFilters.add(new QFilter("model","=",modleId));

        }
    }

    private List<String> getDimensionList(long bizModelId){
        List<String> dimensionList = DimensionUtil.getDimensionByBizModel(bizModelId);
        // An empty result is not cached, so any earlier cached list stays in place.
        if(dimensionList.size()>0){
            getPageCache().put(CACHE_DIMS, SerializationUtils.toJsonString(dimensionList));
        }
        return dimensionList;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // A null result means the dialog was closed without a choice, and nothing changes.
        if (returnData == null){
            return;
        }

        // A range result replaces all existing member rows rather than adding to them.
        if ("dimrang".equals(actionId)) {
            getModel().deleteEntryData(ENTRYENTITY);
            dealReturnData((DynamicObjectCollection)returnData);
        } else if (BILL.equals(actionId)) {
            // Only the first selected row is used. Writing it to BILL triggers the bill branch of
            // propertyChanged, which refills the app and cloud.
            getModel().setValue(BILL, ((ListSelectedRowCollection)returnData).get(0).getPrimaryKeyValue());
        } else if ("selectField".equals(actionId)) {
            // The full number and full name of the chosen field are stored. The dirty flag is
            // reset between the two writes, so only the name write can mark the form as changed.
            DynamicObject data = (DynamicObject) returnData;
            String number = data.getString("fullnumber");
            String name = data.getString("fullname");
            getModel().setValue(FIELDNUMBER, number);
            getModel().setDataChanged(false);
            getModel().setValue(FIELD, name);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After a successful save the number becomes read-only and save-and-new becomes available.
        if (afterDoOperationEventArgs.getSource() instanceof Save && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            getView().setEnable(false, new String[]{"number"});
            getView().setEnable(true, new String[]{"saveandnew"});
        }
    }

    /**
     * Converts each returned member into a map with the keys number, name, id (taken from "mid"),
     * parent (from "pid"), scope, and view (converted by IDUtils.toLong). For example, a row with
     * mid "100" and number "A1" becomes a map whose id is "100" and whose number is "A1".
     */
    private void dealReturnData(DynamicObjectCollection returnData) {
        if (returnData == null || returnData.size() == 0 ){
            return;
        }
        getModel().deleteEntryData(ENTRYENTITY);
        List<HashMap<String , Object>> cacheDimensionData = new ArrayList<>(16);
        for(int i = 0 ; i < returnData.size() ; i++){
            HashMap<String , Object> data = new HashMap<>(4);
            DynamicObject dynamicObject = (DynamicObject)returnData.get(i);
            String num = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            String id = dynamicObject.getString("mid");
            String scope = dynamicObject.getString("scope");
            String pid = dynamicObject.getString("pid");
            data.put("number",num);
            data.put("name",name);
            data.put("id",id);
            data.put("parent",pid);
            data.put("scope",scope);
            data.put("view", IDUtils.toLong(dynamicObject.getString("viewId")));

            cacheDimensionData.add(data);
        }
        doFillDimEntry(cacheDimensionData);
    }

    /**
     * Writes one entry row per map, leaving out the parent. It then stores the whole list as JSON
     * in the range field and in page cache, so a reopened selector shows this selection.
     */
    private void doFillDimEntry(List<HashMap<String, Object>> dimensionData) {
        if (dimensionData == null || dimensionData.size() == 0 ){
            return;
        }

        DynamicObject dimension = (DynamicObject) getModel().getValue(DIMENSION);
        for (HashMap<String, Object> dimMap : dimensionData) {
            String num = dimMap.get("number").toString();
            String name = dimMap.get("name").toString();
            String id = dimMap.get("id").toString();
            String scope = dimMap.get("scope").toString();
            String view = dimMap.get("view").toString();

            int newEntryRow = getModel().createNewEntryRow("dimentity");
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, newEntryRow);
            entryRowEntity.set(MEMBERID, id);
            entryRowEntity.set(MEMBERNUMBER, num);
            entryRowEntity.set(MEMBERNAME, name);
            entryRowEntity.set(MEMBER_RANGE, scope);
            entryRowEntity.set(MEMBER_VIEW_ID, view);
        }
        String jsonString = SerializationUtils.toJsonString(dimensionData);
        // The JSON is written between beginInit and endInit so that the write does not run the
        // propertyChanged handling.
        getModel().beginInit();
        getModel().setValue(DIMENSIONRANGE, jsonString);
        getModel().endInit();
        // The entry grid is refreshed explicitly because the rows were changed directly on the row
        // entities.
        getView().updateView(ENTRYENTITY);
        setDimensionRangeCache(dimension,jsonString);
    }

    /**
     * Resolves the bill's app from the form metadata, then the app's cloud. The cloud is set only
     * when the app record is found, while the app and the bill are always written.
     */
    private void dealWithBillCloseCallBack(String primaryKeyValue) {
        QFilter[] qFilters ={new QFilter("id" , "=" , primaryKeyValue)};
        DynamicObject bill = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",qFilters);
        String bizappid = bill.getString("bizappid");
        QFilter[] qFilters1 ={new QFilter("id" , "=" , bizappid)};
        DynamicObject bizapp = QueryServiceHelper.queryOne("bos_devportal_bizapp","bizcloud",qFilters1);
        if (bizapp != null) {
            String bizcloud = bizapp.getString("bizcloud");
            getModel().setValue(CLOUD, bizcloud);
        }
        getModel().setValue(APP,bizappid);
        getModel().setValue(BILL,primaryKeyValue);
    }

    /**
     * Called with true for a model change, which also clears the business model, and with false
     * for a business model change. The clearing runs in init mode so it does not cascade through
     * propertyChanged, which is why each view is refreshed afterwards.
     */
    private void clearData(Boolean bizmodel) {
        getModel().beginInit();
        if (bizmodel) {
            getModel().setValue(BIZMODEL, null);
        }
        getModel().deleteEntryData(ENTRYENTITY);
        getModel().setValue(DIMENSION, null);
        getModel().setValue(DIMENSIONRANGE, null);
        getModel().endInit();
        getModel().setDataChanged(false);
        if (bizmodel) {
            getView().updateView(BIZMODEL);
        }
        getView().updateView(ENTRYENTITY);
        getView().updateView(DIMENSION);
        getView().updateView(DIMENSIONRANGE);
    }

    /**
     * The cache key is the member tree form of a system dimension, or "bcm_userdefinemembertree"
     * for any other dimension, followed by the dimension's dseq. For example, a user-defined
     * dimension with dseq 3 is stored under "bcm_userdefinemembertree3".
     */
    private void setDimensionRangeCache(DynamicObject dimension, String jsonString) {
        String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimension.getString("number"));
        if (StringUtils.isEmpty(memberTreemodelByNumber)) {
            memberTreemodelByNumber = "bcm_userdefinemembertree";
        }
        getPageCache().put(memberTreemodelByNumber + dimension.getString("dseq"), jsonString);
    }

    @Override
    public Long getModelId() {
        String strModelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(strModelId)) {
            return Long.valueOf(strModelId);
        }
        Long modelid = (Long) getValue(MODEL, "id");
        if (isEmpty(modelid)) {
            throw new KDBizException(ResManager.loadKDString("体系为空","EbShareDimensionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        return modelid;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate)args.getSource();
        String opearate = formOperate.getOperateKey();
        // Both save and save-and-new run the number check. A failure shows the message and cancels
        // the operation.
        if (opearate.equals("save")||opearate.equals("saveandnew")) {
            String checkInfo = checkBeforeSave();
            if(checkInfo!=null){
                getView().showTipNotification(checkInfo);
                args.setCancel(true);
                return;
            }
        }
    }
    /**
     * Returns an error message or null. The whole number must match [A-Za-z0-9_]+, so "DIM_01"
     * passes while "DIM-01" and an empty number fail.
     */
    public String checkBeforeSave(){
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String number = dynamicObject.getString("number");
        StringBuilder errorInfo = new StringBuilder();
        //判断number是否是由数字，字母和下划线的组合
        String regEx= "[A-Za-z0-9_]+" ;
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()){
            errorInfo.append(ResManager.loadKDString("编码只能包含数字、字母和下划线。","EbSchemeGroupPlugin_0", "epm-eb-formplugin", new Object[0]));
            return errorInfo.toString();
        }
        return null;
    }
    /**
     * Names the bizmodel field as the key used for the business control range.
     */
    public String getBizCtrlRangeKey() {
        return BIZMODEL;
    }

}
