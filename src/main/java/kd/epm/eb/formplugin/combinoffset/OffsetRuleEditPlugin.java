/*
 * Edits a single offset rule in a dialog and hands the result back to the calling page rather than
 * saving it here. The caller passes the model, business model, catalog and an optional existing id
 * as custom parameters, which prefill the form and limit the pickers. The page cache key "id" is
 * null for a new rule and holds the existing rule's id once loaded; it decides both the duplicate
 * check and the id of the returned rule. The "donothing" operation first runs the validations in
 * beforeDoOperation, then afterDoOperation serializes an OffsetRule, returns it to the parent and
 * closes the dialog.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetRule;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;

public class OffsetRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String busmodelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID");
        String catalogId = (String)this.getView().getFormShowParameter().getCustomParam("OFFSETRULE_CATALOG_ID");
        // Each prefill is skipped when its parameter is missing or empty, leaving the field blank
        // for the user to pick.
        if(!StringUtils.isEmpty(modelId)){
            getModel().setValue("model",modelId);
        }
        if(!StringUtils.isEmpty(busmodelId)){
            getModel().setValue("busmodel",busmodelId);
        }
        if(!kd.bos.util.StringUtils.isEmpty(catalogId)){
            getModel().setValue("offsetrulecatalog",catalogId);
        }
        // Clears any id left in the cache so a new rule is treated as unsaved, letting
        // afterDoOperation generate a fresh id.
        this.getPageCache().put("id",null);

    }

    @Override
    public void afterLoadData(EventObject e) {
        String id =(String)this.getView().getFormShowParameter().getCustomParam( "id");
        if(!StringUtils.isEmpty(id)){
            // Caching the id makes afterDoOperation reuse it and lets validataNumber exclude this
            // rule from its own duplicate check.
            this.getPageCache().put("id",id);
        }
        // The number is read-only when editing a loaded rule.
        this.getView().setEnable(Boolean.FALSE, new String[]{"number"});

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_save");
        // The business model and catalog pickers are limited to the caller's model in beforeF7Select.
        BasedataEdit busmodel = this.getControl("busmodel");
        // The same listener serves both pickers, so beforeF7Select applies one filter to each.
        busmodel.addBeforeF7SelectListener(this);
        BasedataEdit catalog = this.getControl("offsetrulecatalog");
        catalog.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        // Checks run in order and stop at the first failure: number format, duplicate number in
        // the model, blank name, then missing business model; each cancels the operation so
        // afterDoOperation never builds the rule.
        if (StringUtils.equals("donothing", formOperate.getOperateKey())) {
            //校验编码规则
            String number = (String) getModel().getValue("number");
            String msg = NumberCheckUtils.checkNumberRule(number);
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showMessage(msg);
                args.setCancel(true);
                return;
            }
            //检查体系和编码是否重复
            if (validataNumber()) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("“体系”、“编码”均已存在，请至少修改一项。", "OffsetRuleEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;

            }

            //检查名称不能为空
            if (validataName()) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("名称不能为空。", "OffsetRuleEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;

            }

            //业务模型
            DynamicObject bizModel = (DynamicObject) this.getModel().getValue("busmodel");
            if (bizModel == null) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager
                        .loadKDString("保存失败，业务模型为空。", "OffsetRuleEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        if (StringUtils.equals("donothing", formOperate.getOperateKey())) {
            OffsetRule offsetRule = new OffsetRule();
            // An edited rule keeps its cached id; a new rule gets a new global id.
            if (getPageCache().get("id") != null) {
                offsetRule.setId(Long.valueOf( getPageCache().get("id")));
            } else {
                offsetRule.setId(DBServiceHelper.genGlobalLongId());
            }

            DynamicObject bizModel = (DynamicObject)getModel().getValue("busmodel");
            // Catalog and model ids come from the custom parameters, not the form fields, so they
            // must be numeric strings or Long.valueOf throws.
            offsetRule.setCatalogID(Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("OFFSETRULE_CATALOG_ID")));
            offsetRule.setModelID(Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
            offsetRule.setBusmodelID(bizModel.getLong("id"));
            offsetRule.setNumber(((String)getModel().getValue("number")));
            offsetRule.setName(getModel().getValue("name").toString());
            offsetRule.setDescription(getModel().getValue("description").toString());
            // The rule is returned as serialized bytes; the parent must deserialize it as an
            // OffsetRule.
            this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(offsetRule));
            this.getView().close();
        }
    }

    /**
     * 检查同一体系下是否已存在相同编码的规则（排除当前规则）
     */
    private boolean validataNumber(){
        // Example: editing cached id 5 with number R01 in model 10 looks for any other rule
        // numbered R01 in model 10, returning true if one exists.
        String id = getPageCache().get("id");
        String entityName ="eb_offsetrule" ;
        QFilter filter1 = new QFilter("number","=",getModel().getValue("number").toString());
        QFilter filter2 = null;
        QFilter filter3 = null;

        if(id != null){
            filter2 = new QFilter("id","!=",Long.valueOf(id));
        }
        if((DynamicObject)getModel().getValue("model")!=null){
            filter3 = new QFilter("model","=",((DynamicObject)getModel().getValue("model")).getLong("id"));
        }
        // The id exclusion is only added when editing, so a new rule is compared with every rule
        // of the model.
        if(filter2 != null){
            filter1=filter1.and(filter2);
        }
        // The model condition is passed as a separate filter element rather than joined into
        // filter1.
        QFilter[] filters = {filter1,filter3};
        boolean exist = QueryServiceHelper.exists(entityName, filters);
        return exist;
    }

    /**
     * 检查名称不能为空
     */
    private boolean validataName(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        //取多语字段的值使用OrmLocaleValue对象接收
        OrmLocaleValue value = (OrmLocaleValue)dataEntity.get("name");
        // 此处用返回对象的Locale返回该字段的值。能够自动根据用户或者页面的Local返回值
        String localeValue = value.getLocaleValue();
        // Returns true when the name is blank in the current locale, meaning the check failed.
        if(StringUtils.isBlank(localeValue)){
            return true;
        }
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets the dialog close without prompting about unsaved
        // edits.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Filters by the model id from the custom parameter, not by the form's model field, so
        // picks stay within the caller's model.
        QFilter qFilter = new QFilter("model", "=",IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));

        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }


}
