/*
 * Maintains one default-settings record in eb_bgcontroldefault for each application and bill pair:
 * the organisation field, the period field and several control flags. Picking an application
 * clears the bill and both field lookups. Picking a bill loads any stored settings by the bill's
 * field table. The four lookups are narrowed by the F7 listener registered in initialize. Saving,
 * from the add button or the barsave item, checks that all lookups are filled and runs two rule
 * checks. It then inserts or updates inside a transaction, clears the field cache and writes an
 * operation log.
 */
package kd.epm.eb.formplugin.control.fieldregister;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 单据默认字段
 */
public class BillFieldDefaultEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();
        // Toolbar items arrive in itemClick and the add button in click, and both lead to baradd.
        // The barcontinue item is disabled when the form opens.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("add");
        addBeforeF7Selected(Lists.newArrayList("application","bill","orgfield","periodfield"));
        this.getView().setEnable(false,"barcontinue");
    }

    /**
     * Each key must name a BasedataEdit on this form, because getControl's result is used as one.
     * This plugin is the listener, so beforeF7Select receives all four lookups and tells them
     * apart by the source key.
     */
    private void addBeforeF7Selected(List<String> bdEdits){
        for (String bdEdit : bdEdits) {
            BasedataEdit basedataEdit = this.getView().getControl(bdEdit);
            basedataEdit.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // The add button and the barsave toolbar item run the same save path.
        if("add".equals(key)){
            this.baradd();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()){
            case "barcontinue":
                // With unsaved changes the user is asked first, and the answer comes back under
                // the callback id changepage. Without changes the new page opens at once.
                if(this.getModel().getDataChanged()){
                    this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？", "BillFieldDefaultEditPlugin_0", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changepage", this));
                }else{
                    this.openNewPage(evt.getItemKey());
                }
                break;
            case "barsave":
                this.baradd();
                break;
        }
    }

    /**
     * Reads every form value first and validates them before anything is written. A failed guard
     * either throws or shows a message and returns, so nothing is saved.
     */
    private void baradd(){
        Object application = this.getModel().getValue("application");
        Object bill = this.getModel().getValue("bill");
        Object orgfield = this.getModel().getValue("orgfield");
        Object periodfield = this.getModel().getValue("periodfield");
        boolean ismapping = (boolean) this.getModel().getValue("ismapping");
        Boolean ismulticontrol = (Boolean) getModel().getValue("ismulticontrol");
        Boolean simplefield = (Boolean) getModel().getValue("simplefield");
        Boolean occupationagain = (Boolean) getModel().getValue("occupationagain");
        // The record is found by application and bill and must name both the org and the period
        // field, so a missing one stops the save with a business exception.
        if(application==null || bill == null || orgfield == null || periodfield == null ){
            throw new KDBizException(ResManager.loadKDString("为空校验失败", "BillFieldDefaultEditPlugin_1", "epm-eb-formplugin"));
        }
        // Only when multi-control is off, two or more enabled matching rules for this bill block
        // the save. The dialog's single link has index 0, and a click on it returns through
        // confirmCallBack as linkCallBack.
        if(!ismulticontrol && checkExistSameDimmateRule()) {
            List<MessageBoxLink> msgLink = new ArrayList();
            MessageBoxLink messageBoxLink = new MessageBoxLink();
            messageBoxLink.setIndex(0);
            messageBoxLink.setText(ResManager.loadKDString("打开匹配规则", "BillFieldDefaultEditPlugin_9", "epm-eb-formplugin"));
            msgLink.add(messageBoxLink);
            getView().showConfirm(ResManager.loadKDString("存在多个生效的匹配规则组，请禁用/删除部分规则组后重试,#{0}", "BillFieldDefaultEditPlugin_8", "epm-eb-formplugin"), msgLink, MessageBoxOptions.None, ConfirmTypes.Default, new ConfirmCallBackListener("linkCallBack", this), new HashMap());
            return;
        }
        // Turning off occupationagain is refused while a control process entry for this bill runs
        // more than one operation. For example, a runoperation that parses to two operations gives
        // a size of 2, so the save is blocked.
        if(!occupationagain && checkExistMultiExecOperation()){
            getView().showTipNotification(ResManager.loadKDString("控制过程方案有多个执行操作，不能关闭“多次扣减”参数。", "BillFieldDefaultEditPlugin_10", "epm-eb-formplugin"));
            return;
        }
        // Read before the transaction so that both the success log and the failure log carry the
        // bill number.
        String billNumber = ((DynamicObject)bill).getString("number");
        // The handle opened by TX.required is closed by try-with-resources. markRollback in the
        // catch block flags the writes in this scope to be undone.
        try (TXHandle th = TX.required()){
            try {
                // loadSingle returns null when this application and bill pair has no record yet,
                // and that null chooses insert over update.
                QFilter qFilter = new QFilter("application","=",((DynamicObject)application).getLong("id"));
                qFilter.and("bill", "=", ((DynamicObject)bill).getLong("id"));
                DynamicObject save = BusinessDataServiceHelper.loadSingle("eb_bgcontroldefault","orgfield,periodfield,fieldtable,ismapping,ismulticontrol,simplefield,isreturncheck,occupationagain,occbyentry",qFilter.toArray());
                boolean isSave = false;
                if(save == null){
                    // Application and bill are set only on a new record, because a loaded record
                    // already holds them as its key.
                    save = BusinessDataServiceHelper.newDynamicObject("eb_bgcontroldefault");
                    save.set("application",((DynamicObject)application).getLong("id"));
                    save.set("bill", ((DynamicObject)bill).getLong("id"));
                    isSave = true;
                }
				// The field table is copied from the bill so that setFieldValue can later find
				// this record by field table alone.
				save.set("fieldtable", ((DynamicObject) bill).getString("fieldtable"));
                save.set("orgfield", orgfield);
                save.set("periodfield", periodfield);
                save.set("ismapping", ismapping);
                save.set("ismulticontrol",ismulticontrol);
                save.set("simplefield",simplefield);
                save.set("isreturncheck",(Boolean) this.getModel().getValue("isreturncheck"));
                save.set("occupationagain",(Boolean) this.getModel().getValue("occupationagain"));
                save.set("occbyentry",(Boolean) this.getModel().getValue("occbyentry"));
                // isSave is true only for an object created above: new objects go through save,
                // loaded ones through update.
                if(isSave) {
                    SaveServiceHelper.save(new DynamicObject[]{save});
                }else{
                    SaveServiceHelper.update(save);
                }
                // Clearing the cache for this field table after the write means later readers
                // fetch the new org and period fields.
                CacheServiceHelper.clearFieldsCache(((DynamicObject) bill).getString("fieldtable"));

                //写操作日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BillFieldDefaultEditPlugin_2", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号“%1$s”，保存成功。", "AbstractBasePlugin_11", "epm-eb-formplugin");
                writeLog(billNumber, "save", opName,opDesc,new String[] {billNumber});

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BillFieldDefaultEditPlugin_3", "epm-eb-formplugin"));
            }catch (Exception e){
                // Any failure in the block, including the cache clear or the log write, rolls back
                // the writes and logs a failed save under the same bill number. It then rethrows
                // with the original message, so no success notice appears.
                th.markRollback();
                MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BillFieldDefaultEditPlugin_2", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号“%1$s”，保存失败。", "AbstractBasePlugin_12", "epm-eb-formplugin");
                writeLog(billNumber, "save", opName,opDesc,new String[] {billNumber});
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private void openNewPage(String key){
        // Only barcontinue is handled. It opens a blank eb_bgcontroldefault form in add-new status
        // on a new main tab, then closes this view.
        if("barcontinue".equals(key)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_bgcontroldefault");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.ADDNEW);
            getView().showForm(showParameter);
            getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Prefills the form from the caller's custom parameters; each value is set only when
        // present. For the bill, the fieldtable parameter passed by the caller, not the bill's own
        // field, decides which stored settings are loaded.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams.get("application") != null) {
            this.getModel().setValue("application", customParams.get("application"));
        }
        if(customParams.get("bill") != null) {
            this.getModel().setValue("bill", customParams.get("bill"));
            String fieldtable = (String) customParams.get("fieldtable");
            setFieldValue(fieldtable);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A bill change loads the stored settings for the bill's field table. A null bill, such as
        // after the reset below, is skipped by the null check.
        if("bill".equals(name) && this.getModel().getValue("bill") != null){
            String fieldtable = ((DynamicObject)this.getModel().getValue("bill")).getString("fieldtable");
            setFieldValue(fieldtable);
        }
        // Bill and both field lookups depend on the chosen application, so changing it clears all
        // three.
        if("application".equals(name)){
            this.getModel().setValue("bill", null);
            this.getModel().setValue("orgfield", null);
            this.getModel().setValue("periodfield", null);
        }
    }

    /**
     * A null or empty field table does nothing. More than one stored record deletes every record
     * for that table, clears org and period and shows a notice. Exactly one copies all eight
     * stored values onto the form. None clears only org and period and keeps the current flags.
     */
    private void setFieldValue(String fieldtable) {
        if (fieldtable != null && !fieldtable.isEmpty()) {
            QFilter qFilter = new QFilter("fieldtable", "=", fieldtable);
            // Searches by field table only, not by application, so records under any application
            // that share this table are counted together.
            DynamicObject[] dynamicObject  = (DynamicObject[])BusinessDataServiceHelper.load("eb_bgcontroldefault", "orgfield,periodfield,ismapping,ismulticontrol,simplefield,isreturncheck,occupationagain,occbyentry", qFilter.toArray());
            if (dynamicObject != null && dynamicObject.length > 1) {
                DeleteServiceHelper.delete("eb_bgcontroldefault", qFilter.toArray());
                this.getModel().setValue("orgfield", (Object) null);
                this.getModel().setValue("periodfield", (Object) null);
                this.getView().showTipNotification(ResManager.loadKDString("已清除垃圾数据，请重新设置财年和期间。", "BillFieldDefaultEditPlugin_7", "epm-eb-formplugin"));
            } else if (dynamicObject != null && dynamicObject.length > 0) {
                this.getModel().setValue("orgfield", dynamicObject[0].get("orgfield"));
                this.getModel().setValue("periodfield", dynamicObject[0].get("periodfield"));
                this.getModel().setValue("ismapping", dynamicObject[0].get("ismapping"));
                this.getModel().setValue("ismulticontrol", dynamicObject[0].get("ismulticontrol"));
                this.getModel().setValue("simplefield", dynamicObject[0].get("simplefield"));
                this.getModel().setValue("isreturncheck", dynamicObject[0].get("isreturncheck"));
                this.getModel().setValue("occupationagain", dynamicObject[0].get("occupationagain"));
                this.getModel().setValue("occbyentry", dynamicObject[0].get("occbyentry"));
            } else {
                this.getModel().setValue("orgfield", (Object) null);
                this.getModel().setValue("periodfield", (Object) null);
            }
        }
    }

    /**
     * Each branch takes the control's own filter list, appends its conditions and gives the list
     * to the lookup view. The bill, org and period lookups are cancelled with a tip when the
     * application or bill they need is missing.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfse) {
        if (((BasedataEdit)bfse.getSource()).getKey().equals("application")){
            ListShowParameter showParameter = (ListShowParameter) bfse.getFormShowParameter();
            List<QFilter> qFilters =((BasedataEdit)this.getControl("application")).getQFilters();
            // getQFilters can return null; then a new list is used. Otherwise the conditions are
            // appended to the control's existing list.
            if (qFilters == null){
                qFilters = new ArrayList<>(16);
            }
            qFilters.addAll(getModelIdQfilter(BgBillTreeTypeEnum.APPLICATION.getNumber()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters,null));
        }
        if (((BasedataEdit)bfse.getSource()).getKey().equals("bill")){
            ListShowParameter showParameter = (ListShowParameter) bfse.getFormShowParameter();
            List<QFilter> billQfilters = ((BasedataEdit)this.getControl("bill")).getQFilters();
            DynamicObject application = (DynamicObject)this.getModel().getValue("application");
            if (application == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择应用", "BillFieldDefaultEditPlugin_4", "epm-eb-formplugin"));
                bfse.setCancel(true);
                return;
            }
            Long parent = application.getLong("id");
            if(billQfilters == null){
                billQfilters = new ArrayList<>(16);
            }
            // Bills are limited to children of the chosen application, and by the bill tree type
            // added below.
            billQfilters.add(new QFilter("parent","=",parent));
            billQfilters.addAll(getModelIdQfilter(BgBillTreeTypeEnum.BILL.getNumber()));
            showParameter.setListFilterParameter(new ListFilterParameter(billQfilters,null));
        }
        if (((BasedataEdit)bfse.getSource()).getKey().equals("orgfield")){
            ListShowParameter showParameter = (ListShowParameter) bfse.getFormShowParameter();
            List<QFilter> fieldQfilters = ((BasedataEdit)this.getControl("orgfield")).getQFilters();
            DynamicObject application = (DynamicObject)this.getModel().getValue("application");
            // The application is checked before the bill, so with both empty the tip asks for
            // both.
            if (application == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择应用和单据。", "BillFieldDefaultEditPlugin_5", "epm-eb-formplugin"));
                bfse.setCancel(true);
                return;
            }
            DynamicObject bill = (DynamicObject)this.getModel().getValue("bill");
            if (bill == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择单据", "BillFieldDefaultEditPlugin_6", "epm-eb-formplugin"));
                bfse.setCancel(true);
                return;
            }

            String applicationId = application.getString("id");
            String billId = bill.getString("id");
            if(fieldQfilters == null){
                fieldQfilters = new ArrayList<>(16);
            }
            // Org lookups get fields of type ORG for the chosen bill. The period branch below
            // passes PERIOD instead.
            fieldQfilters.add(getFieldQfilter(applicationId,billId,"ORG"));
            showParameter.setListFilterParameter(new ListFilterParameter(fieldQfilters,null));
        }
        if (((BasedataEdit)bfse.getSource()).getKey().equals("periodfield")){
            ListShowParameter showParameter = (ListShowParameter) bfse.getFormShowParameter();
            List<QFilter> fieldQfilters = ((BasedataEdit)this.getControl("periodfield")).getQFilters();
            DynamicObject application = (DynamicObject)this.getModel().getValue("application");
            if (application == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择应用和单据。", "BillFieldDefaultEditPlugin_5", "epm-eb-formplugin"));
                bfse.setCancel(true);
                return;
            }
            DynamicObject bill = (DynamicObject)this.getModel().getValue("bill");
            if (bill == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择单据", "BillFieldDefaultEditPlugin_6", "epm-eb-formplugin"));
                bfse.setCancel(true);
                return;
            }

            String applicationId = application.getString("id");
            String billId = bill.getString("id");
            if(fieldQfilters == null){
                fieldQfilters = new ArrayList<>(16);
            }
            fieldQfilters.add(getFieldQfilter(applicationId,billId,"PERIOD"));
            showParameter.setListFilterParameter(new ListFilterParameter(fieldQfilters,null));
        }
    }

    private QFilter getFieldQfilter(String applicationId,String billId,String type){
        //暂时不过滤应用
        QFilter qFilter = new QFilter("bizunitid","=",IDUtils.toLong(billId));
        qFilter.and("type","=",type);
        qFilter.and("isentryfield", "=","0");
        return qFilter;
    }

    /**
     * 追加单据树类型为billTreeType的过滤条件
     *
     * @param billTreeType 树类型
     * @return 过滤条件
     */
    private Collection<? extends QFilter> getModelIdQfilter(String billTreeType) {
        // Returns a one-element list so that callers can append it with addAll.
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("billtype", "=",billTreeType));
        return qFilters;
    }

    @Override
    public Long getModelId() {
        // Returns 0L on every call.
        return 0L;
    }

    /**
     * Counts enabled eb_adddimmaterule rows, those with status true, for the current bill. Two or
     * more give TRUE and zero or one give FALSE. baradd calls it only after confirming the bill is
     * set.
     */
    private Boolean checkExistSameDimmateRule(){
        QFilter[] qFilter = QFBuilder.newQFilter()
                .add("bill.id", "=", ((DynamicObject)getModel().getValue("bill")).getLong("id"))
                .add("status","=",true).toArray();
        DynamicObjectCollection billObjs = QueryServiceHelper.query("eb_adddimmaterule", "id", qFilter);
        if (billObjs!=null && billObjs.size()>1){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Queries control processes by entry bill id. Rows are then checked against billId again,
     * since the query returns every entry of each matching process. An empty result returns
     * FALSE straight away.
     */
    private Boolean checkExistMultiExecOperation(){
        // Bill is non-null here because baradd has already rejected an empty bill.
        Long billId = ((DynamicObject)getModel().getValue("bill")).getLong("id");

        QFilter[] qFilter = QFBuilder.newQFilter().add("entryentity.bill.id", "=", billId).toArray();
        DynamicObjectCollection billObjs = QueryServiceHelper.query("eb_bgcontrolprocess",
                "id,entryentity.bill.id,entryentity.runoperation", qFilter);
        if (billObjs == null || billObjs.isEmpty()){
            return Boolean.FALSE;
        }
        // Returns true at the first entry for this bill whose runoperation parses to more than one
        // operation. Entries with one or no operation are passed over.
        for (DynamicObject obj : billObjs){
            if(!billId.equals(obj.getLong("entryentity.bill.id"))){
                continue;
            }
            String runoperation = obj.getString("entryentity.runoperation");
            if (BgControlProcessUtils.getOperations(runoperation).size() > 1){
                return true;
            }
        }
        return Boolean.FALSE;

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("linkCallBack".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.CUSTOM) {
            Map<String, String> returnData = new HashMap();
            returnData.put("gotodimmaterule", "1");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

}
