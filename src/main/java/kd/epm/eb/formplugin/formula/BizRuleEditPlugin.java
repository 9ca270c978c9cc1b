package kd.epm.eb.formplugin.formula;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.enums.status.BizRuleStatusEnum;
import kd.epm.eb.common.utils.OperationLogUtil;

public class BizRuleEditPlugin extends AbstractBasePlugIn {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_excute":
                // The execution form is given the rule's stored id, so an unsaved rule is stopped
                // here with a tip shown for 3000 ms.
                if (!checkIsSave()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存业务规则。",
                            "BizRuleEditPlugin_0", "epm-eb-formplugin"), 3000);
                    return;
                }
                executeBizRule();
                break;
            default:
                break;
        }

    }

    /**
     * 判断当前业务规则是否保存过
     */
    private boolean checkIsSave() {
        // A saved rule is found by the current name and number in eb_bizruleentity, not by id, so
        // a rule whose name or number was edited but not yet saved fails this check.
        QFilter filter1 = new QFilter("name", "=", getModel().getValue("name").toString());
        QFilter filter2 = new QFilter("number", "=", getModel().getValue("number"));
        return QueryServiceHelper.exists("eb_bizruleentity", new QFilter[]{filter1, filter2});
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {
            case "execute_closecallback":
                // Only return data equal to "OK" counts as a completed run; any other value, or
                // none, shows nothing and writes no log.
                if ("OK".equals(closedCallBackEvent.getReturnData())) {
                    getView().showTipNotification(ResManager.loadKDString("业务规则执行完成，在业务规则列表可查看执行情况。",
                            "BizRuleEditPlugin_1", "epm-eb-formplugin"), 3000);
                    DynamicObject model = this.getModel().getDataEntity();
                    // The log description joins number and name, e.g. number R01 and name Cost
                    // give R01-Cost, which fills the %1$s placeholder of the description bridge.
                    String opDescription = model.getString("number") + "-" + model.getString("name");
                    MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("执行业务规则", "BizRuleEditPlugin_2", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("“%1$s”业务规则执行成功。", "BizRuleEditPlugin_8", "epm-eb-formplugin");
                    OperationLogUtil.log(getView().getFormShowParameter().getAppId(),
                            getView().getEntityId(), "bar_excute", "bar_excute", opNameBridge, opDescBridge, new String[]{opDescription});
                }
                break;
            default:
                break;
        }
    }

    /**
     * 执行业务规则
     */
    private void executeBizRule() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_bizruleexecuteform");
        // Model and catalog are reference fields read as DynamicObject, and their ids are passed
        // as strings, while the rule id is passed as a one-element Long list under select_ids.
        param.setCustomParam("KEY_MODEL_ID", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
        List<Long> ids = new ArrayList<>(16);
        ids.add(Long.parseLong(getModel().getValue("id").toString()));
        param.setCustomParam("select_ids", ids);
        param.setCustomParam("FOCUS_NODE_ID", ((DynamicObject) getModel().getValue("catalog")).getString("id"));
        param.setParentPageId(this.getView().getPageId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("成员选择", "BizRuleEditPlugin_3", "epm-eb-formplugin"));
        // This action id must match the execute_closecallback case in closedCallBack, or the
        // result of the execution form is never handled.
        param.setCloseCallBack(new CloseCallBack(this, "execute_closecallback"));
        this.getView().showForm(param);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering on toolbarap is what routes toolbar clicks such as bar_excute to itemClick.
        addItemClickListeners("toolbarap");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In EDIT status the number is locked from the start; for new rules, afterDoOperation
        // locks it after the first successful save.
        if (OperationStatus.EDIT.equals(status))
            this.getView().setEnable(false, "number");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {

            Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
            getModel().setValue("model", map.get("KEY_MODEL_ID"));
            // The catalog parameter is parsed as JSON text, e.g. {"id":"10","processcatalog":"20"}
            // sets catalog to 10 and processcatalog to 20.
            JSONObject obj = JSONObject.parseObject(map.get("catalog").toString());
            String catalogId = obj.getString("id");
            String processCatalogId = obj.getString("processcatalog");
            getModel().setValue("catalog", catalogId);
            getModel().setValue("processcatalog", processCatalogId);
        } else if (OperationStatus.EDIT.equals(status)) {

        }
        // Resetting the changed flag keeps the seeded model and catalog values from counting as
        // user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Both the validation result and the overall operation result must succeed before the
        // number is locked or the notice is shown.
        boolean isSuccess = (e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess());

        if (e.getSource() instanceof Save) {
            if (isSuccess) {
                this.getView().setEnable(false, "number");
            }
        } else if (e.getSource() instanceof Donothing) {
            if (isSuccess) {
                // Of the Donothing operations, only the excutescript key gets the completion
                // notice.
                if ("excutescript".equals(((Donothing) e.getSource()).getOperateKey())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("业务规则执行完成，在业务规则列表可查看执行情况。",
                            "BizRuleEditPlugin_1", "epm-eb-formplugin"));
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The number format check applies to every Save.
        if (args.getSource() instanceof Save) {
            String number = (String) getModel().getValue("number");
            // A rejected number cancels the save and returns before updateDataToModel, so the
            // editor text is not copied into content for that attempt.
            if (!CheckStringsUtil.checkNumber4(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("校验编码仅允许包含字母数字和下划线，且不允许以下划线开头和结尾。",
                        "BizRuleEditPlugin_7", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        // 把数据更新Model
        updateDataToModel();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.updateDataToView();
        if (BizRuleStatusEnum.ACCOUNT_RULE_FORMULA.index.equals(this.getModel().getValue("generate"))) {
            this.getView().setEnable(false, "bar_save");
            this.getView().setEnable(false, "number");
            this.getView().setEnable(false, "name");
            this.getView().setEnable(false, "description");
            this.getView().showTipNotification(ResManager.loadKDString("本业务规则为自动生成，请到业务规则列表选中修改。",
                    "BizRuleEditPlugin_6", "epm-eb-formplugin"));
        }
        // Any non-null MUTEX_OBJ_ID custom parameter makes the flag true, which hides both save
        // and execute; without that parameter both stay visible.
        boolean statu=this.getView().getFormShowParameter().getCustomParam("MUTEX_OBJ_ID")==null?false:true;
        SetStatu(statu);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    /**
     * 更新数据到Model
     */
    private void updateDataToModel() {
        IDataModel model = this.getModel();
        CodeEdit edit = (CodeEdit) this.getControl("codeedit_content");
        // The model's content value is replaced by the editor text, so the operation that follows
        // works on what was typed in codeedit_content.
        model.setValue("content", edit.getText());
    }

    /**
     * 更新数据到View
     */
    private void updateDataToView() {
        IDataModel model = this.getModel();
        String content = model.getValue("content").toString();
        CodeEdit edit = (CodeEdit) this.getControl("codeedit_content");
        // This is the reverse of updateDataToModel: the stored content is loaded into the editor,
        // and afterBindData calls it once data is bound.
        edit.setText(content);
    }
    /**
     * 设置按钮
     */
    private void SetStatu(boolean eable) {
        final String[] btnItem = {"bar_save", "bar_excute"};
        for (String btn:btnItem){
            // Visibility is the inverse of the flag, so true hides each button and false shows it.
            getView().setVisible(!eable, btn);
        }
    }
}
