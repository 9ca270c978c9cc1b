/*
 * A dialog that lets a rule editor pick a member or a variable and hands the result back to the
 * page that opened it. If the opener passed the custom parameter "isFun", confirming returns only
 * the radio choice. Otherwise "btnnext" opens either a single-select member picker or the
 * period-variable list. closedCallBack then wraps whatever was picked in a Pair tagged with the
 * callback's action id and closes the dialog. The model id and the dimension number are read from
 * the opener's custom parameters "model" and "dimension".
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 规则--选择成员或变量
 *
 * */
public class RuleChoseVariableOrMemberPlugin extends AbstractListPlugin {

    /**
     * Without this registration the confirm button never reaches click, so neither picker can be
     * opened.
     */
    @Override
    public void registerListener(EventObject e) {
        // 添加监听按钮事件
        this.addClickListeners("btnnext");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Only the presence of the "isFun" key matters, not its value; in that mode the variable
        // option is relabelled as a function.
        if(this.getView().getFormShowParameter().getCustomParams().containsKey("isFun")) {
            // 设置提示信息
            this.getModel().setValue("textareafield", ResManager.loadKDString("请选择成员或变量，并点击确认。", "RuleChoseVariableOrMemberPlugin_1", "epm-eb-formplugin", new Object[0]));

            FieldEdit variable = (FieldEdit) this.getView().getControl("variable");
            variable.setCaption(new LocaleString(ResManager.loadKDString("函数", "VariableTypeEnum_3", "epm-eb-formplugin", new Object[0])));

        } else {
            // 设置提示信息
            this.getModel().setValue("textareafield", ResManager.loadKDString("请选择成员或者变量，点击确认", "RuleChoseVariableOrMemberPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);

            Control control = (Control) evt.getSource();
            if ("btnnext".equals(control.getKey())) {
                // The radio value "1" selects the member picker; any other value, including null,
                // opens the variable list.
                String chose = (String) this.getModel().getValue("radiogroupfield");

                // In function mode the raw radio string is returned, not a Pair, so the parent
                // must handle both shapes.
                if(this.getView().getFormShowParameter().getCustomParams().containsKey("isFun")) {
                    this.getView().returnDataToParent(chose);
                    this.getView().close();
                } else {
                    if ("1".equals(chose)) {
                        this.openMemberPage();
                    } else {
                        this.openVariablePage();
                    }
                }
            }
        }catch (Exception e) {
            // Failures from the base click or from opening a form are handed to dealException
            // rather than propagated.
            CommonServiceHelper.dealException(this, "RuleChoseVariableOrMemberPlugin#click", e);
        }
    }

    private void openVariablePage() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("eb_periodvariable", false);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();

        // 按模型和预算期间维度过滤变量
        if(TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            // 设置过滤条件
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // getQFilters may return null, so a fresh list is created before the model and
            // budget-period filters are appended. When checkIsVar returns false, no filter is
            // added and the list opens unfiltered.
            if (qFilters == null) {
                qFilters = new ArrayList<>(16);
            }
            qFilters.add(new QFilter("model", "=", this.getModelId()));
            qFilters.add(new QFilter("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()));

            // A new ListFilterParameter is built from the list because a list created in the null
            // branch would not be attached to the existing parameter.
            listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }

        // The action id "selectPeriodVariable" is what routes the list's result to the matching
        // case in closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectPeriodVariable"));
        this.getView().showForm(listShowParameter);
    }

    private void openMemberPage() {
        Long modelId = this.getModelId();
        // The dimension is resolved from the model id and the "dimension" custom parameter;
        // single-select means at most one member comes back.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, getDimNumber()), ListSelectedRow.class.getName());
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "selectMember"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        try {
            String actionId = event.getActionId();
            // An action id not listed below neither returns data nor closes the dialog.
            switch (actionId) {
                case "selectMember": {
                    // 选择成员后返回父页面
                    this.getView().returnDataToParent(new Pair<>("selectMember", event.getReturnData()));
                    this.getView().close();
                    break;
                }
                case "selectVariable": {
                    this.getView().returnDataToParent(new Pair<>("selectVariable", event.getReturnData()));
                    this.getView().close();
                    break;
                }
                case "selectPeriodVariable": {
                    this.getView().returnDataToParent(new Pair<>("selectPeriodVariable", event.getReturnData()));
                    this.getView().close();
                    break;
                }
            }
        }catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleChoseVariableOrMemberPlugin#closedCallBack", e);
        }
    }

    private String getDimNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("dimension");
    }

    @Override
    public Long getModelId() {
        // If the opener omits "model" this returns null, and that null flows into the variable
        // filter and the member picker.
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }

}
