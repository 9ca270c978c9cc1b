/*
 * Backs the edit form for a dimension variable, scoped to one model. On creation it copies the
 * model and dseq values passed by the opening form, and on load it locks the number field. The
 * dimension picker shows only dimensions of the current model that are not in the caller's
 * dimensionIds set, apart from the dimension already selected. Saving checks the number rule and,
 * for new records, uniqueness within the model, then copies the number into the name. After a
 * successful save it writes an operation log and registers a member quote linking the chosen
 * dimension to the saved variable.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBillPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName:AddVariableDimensionPlugin 维度变量-编辑插件
 */
public class AddVariableDimensionPlugin extends MainSubAbstractBillPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the dimension field gets the picker filter below; keys without a matching
        // BasedataEdit control are skipped.
        addF7SelectListener("dimension");   //选择维度-只展示当前模型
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
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // These custom params must be supplied by the opening form, because getModelId reads the
        // model field and fails if it is empty.
        getModel().setValue("model", formShowParameter.getCustomParam("model"));
        getModel().setValue("dseq", formShowParameter.getCustomParam("dseq"));
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The number cannot be changed after loading, so the uniqueness check on save never needs
        // to run again for an existing record.
        getView().setEnable( Boolean.FALSE, "number");
    }

    /**
     * A null id or an id of 0 means an unsaved record; for example "0" gives false and any other
     * numeric id gives true.
     */
    private Boolean isModify(){
        boolean isModify = false;
        Object id = this.getModel().getValue("id");
        if(id != null){
            isModify = Long.parseLong(id.toString()) != 0l;
        }
        return isModify;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            // The caller passes a JSON array of dimension ids already in use, which must be
            // present, since the set is used without a null check.
            Set<String> dimensionIds = SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("dimensionIds"), Set.class);
            DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
            if(dimension != null){
                // The current selection is removed from the exclusions so that, when editing, the
                // variable's own dimension still appears in the list.
                dimensionIds.remove(dimension.getString("id"));
            }
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Starts from the control's existing filters and adds model, exclusion and
            // dimension-type conditions to them.
            List<QFilter> qFilterList = ((BasedataEdit) getControl("dimension")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            long modelId = this.getModelId();
            qFilterList.add(new QFilter("model", "=", modelId));
            List<Long> collect = dimensionIds.stream().map(Long :: valueOf).collect(Collectors.toList());
            // The string ids are converted to Long so they match the numeric id column, e.g. "101"
            // becomes 101L.
            qFilterList.add(new QFilter("id", "not in", collect));
            //是否启用了“报表维度变量”
            if (!TemplateVarCommonUtil.checkIsVar("isNeedVar","")) {
                // When the report dimension variable switch is off, the list is narrowed to the
                // budget period dimension alone.
                qFilterList.add(new QFilter("number", "=", SysDimensionEnum.BudgetPeriod.getNumber()));
            }

            if (NewEbAppUtil.isNewEbModel(modelId)) {
                qFilterList.add(new QFilter("number", "!=", SysDimensionEnum.InternalCompany.getNumber()));//新版去掉内部单位
            }
            // All filters are combined and the list is ordered by dseq ascending.
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq asc"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            String number = this.getModel().getValue("number").toString();
            String checkResult = NumberCheckUtils.checkNumberRule(number);
            if (StringUtils.isNotEmpty(checkResult)) {
                args.setCancel(Boolean.TRUE);
                this.getView().showErrorNotification(checkResult);
                return;
            }
            // The duplicate check applies only to new records and compares numbers within the same
            // model.
            if (!isModify() && QueryServiceHelper.exists("eb_dimensionvariable", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("number", "=", number)})) {
                args.setCancel(Boolean.TRUE);
                this.getView().showErrorNotification(ResManager.loadKDString("编码已存在。", "AddVariableDimensionPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            // The name is always overwritten with the number, so both fields hold the same value
            // when saved.
            getModel().setValue("name",number);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (result == null) {
            return;
        }
        if (result.isSuccess() && "save".equals(args.getOperateKey())) {
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BizRuleListPlugin_4", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功", "BizRuleListPlugin_5", "epm-eb-formplugin");
            // Logged only for a successful operation whose key is save.
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "save", opName, opDesc, null);
            List<Object> successPkIds = result.getSuccessPkIds();
            if (CollectionUtils.isEmpty(successPkIds)) {
                return;
            }

            // Only the first saved primary key is used, since this form saves a single record.
            Long sourceId = (Long)successPkIds.get(0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(sourceId, "eb_dimensionvariable");
            if (dynamicObject == null) {
                return;
            }

            List<MemberQuoteDao> quotes = new ArrayList<>(16);
            Long varId = dynamicObject.getLong("id");
            // The dimension id is read through the dimension reference on the reloaded record, not
            // from the form.
            long dimensionId = dynamicObject.getLong("dimension.id");
            if (IDUtils.isNotNull(varId)) {
                // The quote uses the dimension id as both member and dimension, with type
                // DIMENSION and source VarDimension, so the dimension is recorded as referenced by
                // this variable.
                MemberQuoteDao quote = new MemberQuoteDao(this.getModelId(), 0L, dimensionId, dimensionId, MemberTypeEnum.DIMENSION, MemberQuoteResourceEnum.VarDimension, sourceId);
                quotes.add(quote);
            }
            if (quotes.size() > 0) {
                // The quotes are passed to the remote MemberQuoteService save method as a single
                // list argument.
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
            }
        }
    }

    public String getBizAppId(){
        // The business app id is resolved from the view and the current model id.
        return CommonServiceHelper.getBizAppId4BGRP(this.getView(), this.getModelId());
    }
    public String getBizEntityNumber(){
        return this.getModel().getDataEntityType().getName();
    }
    @Override
    public Long getModelId() {
        // Requires the model field to be filled, which afterCreateNewData does from the custom
        // param.
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        return model.getLong("id");
    }

}
