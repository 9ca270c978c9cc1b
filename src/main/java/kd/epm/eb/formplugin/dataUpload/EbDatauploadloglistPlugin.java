/*
 * Shows the data upload log records of one budget model in a list whose model field stays hidden.
 * On first load the model id comes from the "model" custom parameter, then from the user's stored
 * selection, and otherwise from the first permitted model of the BGMD report type. The id is
 * written to the page cache under "modelbd", and getCurrentModelId reads it back from there. Both
 * refreshBillList and setFilter build their model filter from that cached id, so the cache must be
 * filled before the list loads. A custom data provider rewrites each row's budget period list,
 * stored as JSON, into readable period names.
 */
package kd.epm.eb.formplugin.dataUpload;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.jetbrains.annotations.NotNull;

public class EbDatauploadloglistPlugin extends AbstractListPlugin implements BeforeF7SelectListener, CreateListDataProviderListener {

    /**
     * Key of the hidden model field, also used as the page cache key; the literal "modelbd" in
     * propertyChanged, modelChange and getSelModel must stay equal to it.
     */
    private static final String MODELKEY ="modelbd";
    private static final String BILLLISTAP="billlistap";
    private static final String TOOLBAR="toolbarappplate";

    /**
     * Form id of the log bill that the list control is set to show.
     */
    private static final String EB_DATAUPLOADLOG = "eb_datauploadlog";


    @Override
    public void initialize() {
        super.initialize();
        // Registered in initialize so the list is built with the provider from
        // createListDataProvider instead of the default one.
        BillList billList = getView().getControl(BILLLISTAP);
        // 注册 createListDataProvider
        billList.addCreateListDataProviderListener(this);

    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBAR);
        BasedataEdit modelEdit=this.getView().getControl(MODELKEY);
        modelEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        /*modelbd 控件隐藏 */
        getView().setVisible(false,MODELKEY);

        // A missing "model" custom parameter leaves model null, so the fallbacks below apply.
        Object modelParam = getView().getFormShowParameter().getCustomParam("model");
        String model = modelParam == null ? null : modelParam.toString();
        /*billlist 设置形态 */
        BillList billList= this.getView().getControl(BILLLISTAP);
        billList.setBillFormId(EB_DATAUPLOADLOG);

        // Read ahead of the branches but only used when the custom parameter is empty.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        /*赋上次体系设置的值 */
        if(StringUtils.isNotEmpty(model)) {
            // The page cache, not the field, is what getCurrentModelId and so the list filter
            // read, so both are written.
            getModel().setValue(MODELKEY, model);
            getPageCache().put(MODELKEY, model);
            getModel().setValue(MODELKEY, model);
        } else if(IDUtils.isNotNull(modelId)) {
            getModel().setValue(MODELKEY,modelId);
            getPageCache().put(MODELKEY,modelId.toString());
        } else{
            // Fallback: any model the user reaches through the limited-model list, the function
            // permission on this list, or the role assignment, restricted to BGMD models. No order
            // is passed, so which row comes first is up to the query.
            List<QFilter> modelQFilters = new ArrayList<>(16);
            QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
            QFilter haspermid = new QFilter("id", "in", FunPermissionHelper.getEffectiveByPermModel("eb_datauploadloglist", ModelUtil.queryApp(this.getView())));
            QFilter perRoleids = new QFilter("id", "in", FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", ModelUtil.queryApp(this.getView()), "eb_datauploadloglist", "47150e89000000ac"));
            modelQFilters.add(superid.or(haspermid).or(perRoleids));
            modelQFilters.add(new QFilter("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex()));
            DynamicObjectCollection docs = QueryServiceHelper.query("model", "epm_model","id,name", modelQFilters.toArray(new QFilter[modelQFilters.size()]), null);
            // When no model qualifies, nothing is cached and the list is still refreshed with
            // whatever id getCurrentModelId returns for an empty cache.
            if(docs!=null && docs.size()>0){
                DynamicObject dc=docs.get(0);
                getModel().setValue(MODELKEY, dc.getString("id"));
                getPageCache().put(MODELKEY,dc.getString("id"));
            }
        }

        refreshBillList();
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String key = e.getProperty().getName();
        if("modelbd".equals(key)){
            modelChange();
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key=evt.getItemKey();
        switch(key){
            case "btn_refresh":
                refreshBillList();
                break;
            default:
                break;
        }
    }
    @Override
    public void click(EventObject evt) {
    }

    /**
     * Uses the cached id rather than the field value, so it keeps the last stored model even if
     * the field is cleared.
     */
    private Long getCurrentModelId(){
        return  IDUtils.toLong(getPageCache().get(MODELKEY));
    }
    private void refreshBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.setBillFormId(EB_DATAUPLOADLOG);
        QFilter qFilter = getQFilter();
        // Drops any earlier model filter before adding the new one, so switching models leaves
        // exactly one model condition among the data permission filters instead of piling them up.
        billList.getDataPermQFilters().removeIf(f -> f != null && "model".equals(f.getProperty()));
        billList.getDataPermQFilters().add(qFilter);
        billList.setFilter(qFilter);
        billList.setClearSelection(true);
        billList.setOrderBy("uploaddate desc");
        billList.refresh();
    }

    @Override
    public void setFilter(@NotNull SetFilterEvent e) {
        // Called by the platform when it loads the list; applies the same model filter and upload
        // date ordering as refreshBillList so both paths show the same rows.
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            if (BILLLISTAP.equals(billList.getKey())) {
                QFilter qFilter = getQFilter();
                e.getQFilters().add(qFilter);
                billList.setClearSelection(true);
                e.setOrderBy("uploaddate desc");
            }
        }
    }

    private QFilter getQFilter() {
        return new QFilter("model", "=", getCurrentModelId());
    }

    private void modelChange(){
        DynamicObject selModel=getSelModel();
        // If the field is cleared, the cache is not updated and the refresh below still filters by
        // the previously chosen model.
        if(selModel!=null){
            getPageCache().put("modelbd",selModel.getString("id"));
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),selModel.getLong("id"));
        }
        refreshBillList();
    }

    /**
     * 获取选中体系
     * @return 动态对象
     */
    public DynamicObject getSelModel(){
        // Returns null when the field is empty or holds anything other than a DynamicObject.
        Object obj=this.getModel().getValue("modelbd");
        if(obj instanceof DynamicObject){
            return (DynamicObject) obj;
        }
        return null;
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                DynamicObjectCollection datas = super.getData(startRow, pageSize);
                if(datas != null && datas.size()>0){
                    // The period lookup is built once per page from the first row's model, relying
                    // on the model filter to keep all rows in one model.
                    Map<String, DynamicObject> bpMap = queryBperiodOrderByNumber(datas.get(0).getLong("model_id"));
                    for(DynamicObject data : datas){
                        String budgetperiod = data.getString("budgetperiod");
                        // The field holds a JSON array of period member numbers. Known numbers
                        // become names joined by commas. An unknown number in the middle leaves
                        // only its comma, and an unknown last number adds nothing. For example,
                        // numbers A, X, B with X unknown give "nameA," then "nameA,," then
                        // "nameA,,nameB".
                        List<String> budgetperiodList = (List)SerializationUtils.fromJsonString(budgetperiod, List.class);
                        StringBuilder budgetperiodStr = new StringBuilder();
                        for (int i = 0; i < budgetperiodList.size(); i++) {
                            DynamicObject dynamicObject = bpMap.get(budgetperiodList.get(i));
                            if(i == budgetperiodList.size()-1){
                                if(dynamicObject != null)
                                    budgetperiodStr.append(dynamicObject.getString("name"));
                                continue;
                            }
                            if(dynamicObject == null){
                                budgetperiodStr.append(",");
                                continue;
                            }
                            budgetperiodStr.append(dynamicObject.getString("name")).append(",");
                        }
                        // Overwrites the value only in the rows handed to the list; nothing here
                        // saves them.
                        data.set("budgetperiod", budgetperiodStr.toString());
                    }
                }
                return datas;
            }
            // Finds the model's dimension numbered "BudgetPeriod" and maps its members by number.
            // If the dimension is missing, the map is empty and every row shows only separators.
            // If two members share a number, the later one in ascending number order replaces the
            // earlier.
            private Map<String, DynamicObject> queryBperiodOrderByNumber(Long model){
                Map<String, DynamicObject> map = new HashMap(16);
                QFilter q1 = new QFilter("number", "=", "BudgetPeriod");
                QFilter q2 = new QFilter("model", "=", model);
                DynamicObjectCollection query = QueryServiceHelper.query("epm_dimension", "id, number, name, model", new QFilter[]{q1.and(q2)});
                if(query != null && query.size()>0){
                    Long id = query.get(0).getLong("id");
                    QFilter qf1 = new QFilter("dimension", "=", id);
                    DynamicObjectCollection epm_bperiodmembertree = QueryServiceHelper.query("epm_bperiodmembertree", "number, id, name", new QFilter[]{qf1}, "number asc");
                    if(epm_bperiodmembertree != null && epm_bperiodmembertree.size()>0){
                        for(int i = 0; i < epm_bperiodmembertree.size(); i++){
                            map.put(epm_bperiodmembertree.get(i).getString("number"), epm_bperiodmembertree.get(i));
                        }
                    }
                }
                return map;
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
}
