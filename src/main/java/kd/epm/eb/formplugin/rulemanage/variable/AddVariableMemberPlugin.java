/*
 * Backs the add and edit form for a variable member under one dimension of one model. On creation
 * it copies the dimension, model and grouptype from the caller, and setOffsetVisible adapts the
 * form. For the budget period dimension the offset must be entered; for any other dimension the
 * grouptype and offset are hidden. Saving validates the name and number, and for new records
 * checks that the "@"-prefixed number is unique in eb_periodvariable. setBaseInfo then stamps
 * audit fields and adds the "@" prefix. After a successful save it logs an add or an edit and
 * clears the model's variable cache. Editing a budget period member also refreshes the enabled
 * rule sets on a pool thread.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.dao.variable.VariableCacheService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.rulemanage.RuleUpdateServiceImpl;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBillPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName:AddVariableMemberPlugin 变量成员-新增插件
 */
public class AddVariableMemberPlugin extends MainSubAbstractBillPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the dimension field gets the model filter in beforeF7Select.
        addF7SelectListener("dimension");   //选择维度-只展示当前模型
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The dimension must be supplied here, because setOffsetVisible reads its number right
        // afterwards.
        getModel().setValue("dimension", formShowParameter.getCustomParam("dimension"));
        getModel().setValue("model", formShowParameter.getCustomParam("model"));
        String grouptype= (String)formShowParameter.getCustomParam("grouptype");
        // A grouptype sent by the caller is fixed and cannot be edited; without one the form keeps
        // its own value.
        if(StringUtils.isNotEmpty(grouptype)){
            getModel().setValue("grouptype", grouptype );
            getView().setEnable( Boolean.FALSE, "grouptype");
        }
        setOffsetVisible();
    }

    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Edit mode is signalled by the caller's isModify param being "1", not by the record id;
        // it locks offset, number and grouptype.
        if("1".equals(formShowParameter.getCustomParam("isModify"))){
            getView().setEnable(Boolean.FALSE, "offset" );
            getView().setEnable( Boolean.FALSE, "number");
            getView().setEnable( Boolean.FALSE, "grouptype");
        }
        setOffsetVisible();
    }

    /**
     * Unlike the isModify custom param, this goes by the record id: null or 0 means new, so a
     * record reloaded with id 5 counts as modified.
     */
    private Boolean isModify(){
        boolean isModify = false;
        Object id = this.getModel().getValue("id");
        if(id != null){
            isModify = Long.parseLong(id.toString()) != 0l;
        }
        return isModify;
    }

    private void setOffsetVisible(){
        DynamicObject dimensionObj = (DynamicObject) this.getModel().getValue("dimension");
        // The value is converted to a string so it can be compared with "2"; any other value, such
        // as "1" or "3", is reset to 1.
        Object grouptype = getModel().getValue("grouptype").toString();
        if(!"2".equals(grouptype)){
            getModel().setValue("grouptype",1);
        }
        //不可编辑
        getView().setEnable( Boolean.FALSE, "dimension");
        // Budget period members keep grouptype and offset visible, hide the dimension and must
        // have an offset.
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("number"))){
            getView().setVisible( Boolean.FALSE, "dimension");    //不显示
            DecimalEdit offsetEdit = this.getControl("offset");
            offsetEdit.setMustInput(true);
        }else{
            // Members of other dimensions hide grouptype and offset; setBaseInfo later stores an
            // empty offset as 0.
            getView().setVisible( Boolean.FALSE, "grouptype");    //不显示
            getView().setVisible( Boolean.FALSE, "offset");    //不显示
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl("dimension")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            // The picker is limited to the current model, with no extra ordering.
            qFilterList.add(new QFilter("model", "=", getModelId()));  //所属模型
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public Long getModelId() {
        DynamicObject modelDoj = (DynamicObject) this.getModel().getValue("model");
        return modelDoj.getLong("id");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            //校验名称非空
            String name = this.getModel().getValue("name").toString();
            if(StringUtils.isEmpty(name)){
                args.setCancel(Boolean.TRUE);
                // An empty name stops the save with a tip notification, before any number checks
                // run.
                this.getView().showTipNotification(ResManager.loadKDString("请填写名称。", "AddVariableMemberPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String number = this.getModel().getValue("number").toString(); //编码
            //校验编码符合编码规则
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The number rule is checked only outside edit mode, because in edit mode the number
            // field is disabled and already saved.
            if(!"1".equals(formShowParameter.getCustomParam("isModify"))){
                String checkResult = NumberCheckUtils.checkNumberRule(number);
                if (StringUtils.isNotEmpty(checkResult)) {
                    args.setCancel(Boolean.TRUE);
                    this.getView().showErrorNotification(checkResult);
                    return;
                }
            }

            // A plus or minus sign anywhere in the number or name cancels the save, e.g. "A-1" or
            // "B+2".
            if(number.contains("+") || name.contains("+") ||
                    number.contains("-") || name.contains("-")
            ){
                args.setCancel(Boolean.TRUE);
                this.getView().showErrorNotification(ResManager.loadKDString("编码或名称中不允许包含“-”，请重新输入。", "AddVariableMemberPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

            String grouptype = getModel().getValue("grouptype").toString();
            // Unless grouptype is 2, numbers may not start with LastY, NextY or BaseY; the check
            // is case sensitive, so "LastYear" is rejected but "lastYear" is not.
            if(!"2".equals(grouptype) && ( number.startsWith("LastY") || number.startsWith("NextY") || number.startsWith("BaseY"))){
                args.setCancel(Boolean.TRUE);
                this.getView().showErrorNotification( ResManager.loadKDString("编码中不能以预置编码开头‘LastY’、‘NextY’、‘BaseY’，请重新输入后重试。",
                        "AddVariableMemberPlugin_11", "epm-eb-formplugin", new Object[0]));
                return;
            }

            //编码唯一性校验
            if(!isModify() && QueryServiceHelper.exists("eb_periodvariable", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("number", "=",StringUtils.join("@",number))})) {
                // This branch runs for new records when the stored form "@"+number already exists
                // in the model; for example "X1" is checked as "@X1", the form setBaseInfo saves
                // it in.
                args.setCancel(Boolean.TRUE);
                this.getView().showErrorNotification(ResManager.loadKDString("编码已存在。", "AddVariableMemberPlugin_5", "epm-eb-formplugin", new Object[0]));
               return;
            }
            // Runs only after every check has passed, so a cancelled save leaves the number
            // without the prefix.
            setBaseInfo();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A missing operation result counts as a failure.
        boolean isSuccess = afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess();
        DynamicObject dimensionObj = (DynamicObject) this.getModel().getValue("dimension");
        if(isSuccess && "save".equals(afterDoOperationEventArgs.getOperateKey())){
            // Read after the save, so this already carries the "@" prefix added by setBaseInfo;
            // "X1" is logged as "@X1".
            String number = this.getModel().getValue("number").toString();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            if("1".equals(formShowParameter.getCustomParam("isModify"))){
                // Editing a budget period member can affect rules, so rule sets are refreshed;
                // other dimensions skip this step.
                if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("number"))) {
                    Long modelId = getModelId();
                    // 获取模型下启用的规则集
                    QFilter qFilter = new QFilter("status", "=", true);
                    qFilter.and(new QFilter("model", "=", modelId));
                    // Collects up to 10000 ids of enabled rule sets in this model.
                    List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("eb_bizruleset", qFilter.toArray(), null, 10000);
                    // The trace id is taken on the request thread and set again in the pool task,
                    // so the async rule update carries the same trace.
                    String traceId = RequestContext.getOrCreate().getTraceId();
                    // The rule update runs on the shared pool; the save does not wait for it to
                    // finish.
                    EpmThreadPools.CommPools.execute(() -> {
                        RequestContext.getOrCreate().setTraceId(traceId);
                        RuleUpdateServiceImpl.getInstance().afterSave(modelId, pkids);
                    });
                }
                MultiLangEnumBridge opName = new MultiLangEnumBridge(("变量修改"), "AddVariableMemberPlugin_6", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge(("变量：%1$s，修改成功。"), "ExamineListPlugin_57", "epm-eb-formplugin");
                // Logged as "edit" with the variable number filled into the %1$s placeholder.
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "edit", opName, opDesc, new String[]{number});
            }else{
                MultiLangEnumBridge opName = new MultiLangEnumBridge(("变量新增"), "AddVariableMemberPlugin_7", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge(("变量：%1$s，新增成功。"), "ExamineListPlugin_58", "epm-eb-formplugin");
                // Anything not opened with isModify "1" is logged as "add".
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "add", opName, opDesc, new String[]{number});
            }
            // 清理缓存
            VariableCacheService.getInstance().clearCache(getModelId());
        }
    }

    public String getBizAppId(){
        return CommonServiceHelper.getBizAppId4BGRP(this.getView(), this.getModelId());
    }
    public String getBizEntityNumber(){
        return this.getModel().getDataEntityType().getName();
    }
    private void setBaseInfo() {
        Object id = getModel().getValue("id");
        // The creator and create time are set only for new records, where the id is null or "0";
        // the modifier and modify time are refreshed on every save.
        if (id == null || "0".equals(id.toString())) {
            getModel().setValue("createtime", TimeServiceHelper.now());
            getModel().setValue("creater", UserUtils.getUserId());
        }
        getModel().setValue("modifier",UserUtils.getUserId());
        getModel().setValue("modifytime", TimeServiceHelper.now());
        String number = getModel().getValue("number").toString();
        // Adding the prefix is idempotent: "X1" becomes "@X1", and "@X1" is left unchanged.
        if(!number.startsWith("@")){
            getModel().setValue("number", StringUtils.join("@",number));
        }

        Object offset = getModel().getValue("offset");
        // An empty offset, as with non-period members whose offset is hidden, is stored as 0.
        if(offset == null){
            getModel().setValue("offset", 0);
        }
    }
}
