/*
 * Drives a dialog that creates or edits an approval-plan classification node under a tree node
 * chosen by the caller. The caller passes custom show parameters: the focus node, the model id, an
 * edit flag and, when editing, the serialized entity. afterCreateNewData reads these to fill the
 * model, lock the code field and refill saved values. On save, beforeDoOperation validates code
 * and name. A new node gets a uniqueness check within the model and then goes through the standard
 * save, after which afterDoOperation returns id, parent id and name to the parent view and closes.
 * In edit mode the standard save is cancelled, only the name is updated directly, and the same map
 * is returned.
 */
package kd.epm.eb.formplugin.centralapproval.approveplan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanClassifyEntity;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 分类新增弹性框
 */
public class ApprovePlanClassifyPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // Without a focus node there is no parent, so opening the dialog fails with a business
        // exception. This check also runs in edit mode, because it comes before any edit handling.
        TreeNode focusNode = getFocusNode();
        if (focusNode == null) {
            throw new KDBizException(ResManager.loadKDString("请选择审批分类节点。", "ApprovePlanClassifyPlugin_01", "", new Object[0]));
        }
        // These defaults come from the show parameters. In edit mode reFillData runs afterwards
        // and overwrites parent and model with the entity's own values, so this order matters.
        getModel().setValue("parentid", focusNode.getId());
        getModel().setValue("model", getModelId());
        setDisable();
        reFillData();

    }

    /**
     * Rebuilds a TreeNode from the JSON string in the "focusNode" parameter, or returns null when
     * that parameter is absent.
     */
    private TreeNode getFocusNode() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object focusNode = customParams.get("focusNode");
        if (focusNode != null) {
            return (TreeNode) SerializationUtils.fromJsonString(focusNode.toString(), TreeNode.class);
        }
        return null;
    }

    /**
     * The code field is locked while editing because the edit save path writes only the name, so a
     * changed code would never be stored.
     */
    private void setDisable() {
        if (isEdit()) {
            this.getView().setEnable(false, "number");
        }
    }

    /**
     * Returns null when "classifyEntity" was not passed; otherwise it deserializes the entity from
     * its JSON string.
     */
    private ApprovePlanClassifyEntity getClassifyEntity() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object classifyEntity = customParams.get("classifyEntity");
        if (classifyEntity == null) {
            return null;
        }
        return SerializationUtils.fromJsonString(classifyEntity.toString(), ApprovePlanClassifyEntity.class);
    }

    /**
     * If edit mode has no entity parameter, the fields keep the defaults set in
     * afterCreateNewData.
     */
    private void reFillData() {
        if (isEdit()) {
            ApprovePlanClassifyEntity classifyEntity = getClassifyEntity();
            if (classifyEntity == null) {
                return;
            }
            getModel().setValue("id", classifyEntity.getId());
            getModel().setValue("number", classifyEntity.getNumber());
            getModel().setValue("name", classifyEntity.getName());
            getModel().setValue("parentid", classifyEntity.getParentId());
            getModel().setValue("model", classifyEntity.getModelId());
        }

    }

    /**
     * Only an actual Boolean true means edit mode. A missing key or a non-Boolean value such as
     * the string "true" gives false, which is create mode.
     */
    private boolean isEdit() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object isEdit = customParams.get("isEdit");
        if (isEdit instanceof Boolean) {
            return (Boolean) isEdit;
        }
        return false;
    }

    /**
     * Converts the "modelId" parameter with IDUtils.toLong. The same value scopes the
     * duplicate-code lookup during save.
     */
    @Override
    public Long getModelId() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modelId = customParams.get("modelId");
        return IDUtils.toLong(modelId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Checks run in a fixed order (blanks, then lengths, then character rules) and stop at the
        // first failure, showing one tip and cancelling the save.
        if (StringUtils.equals(operateKey, "save")) {
            Object number = getModel().getValue("number");
            Object name = getModel().getValue("name");
            if (number == null || StringUtils.isBlank(number.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码。", "ApprovePlanClassifyPlugin_02", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (name == null || StringUtils.isBlank(name.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称。", "ApprovePlanClassifyPlugin_03", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // A 56-character code is rejected here; exactly 55 characters passes.
            if (number.toString().length() > 55) {
                this.getView().showTipNotification(ResManager.loadKDString("编码最大长度不能超过55个字符，请修改后重试。", "ApprovePlanClassifyPlugin_04", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            if (name.toString().length() > 55) {
                this.getView().showTipNotification(ResManager.loadKDString("名称最大长度不能超过55个字符，请修改后重试。", "ApprovePlanClassifyPlugin_05", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            if (!CheckStringsUtil.checkAllowNumStart(number.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("编码只能由半角数字和半角字母组成，请修改后重试。", "ApprovePlanClassifyPlugin_06", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            // checkName allows at most 50 characters, so a 52-character name passes the 55-limit
            // above but fails here with the character-rule message.
            if (!checkName(name.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入中文、英文或数字作为名称。", "ApprovePlanClassifyPlugin_07", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // New codes must be unique within the model. A match in eb_cenplanclassifyentity
            // throws instead of cancelling, so the save stops with an error.
            if (!isEdit()) {
                final QFilter filter = new QFilter("number", "=", number);
                filter.and("model", "=", getModelId());
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_cenplanclassifyentity", filter.toArray());
                if (dynamicObjectMap != null && dynamicObjectMap.size() > 0) {
                    throw new KDBizException(ResManager.loadKDString("编码已存在。", "ApprovePlanClassifyPlugin_08", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                // editing: skip the standard save and only update the name of the existing record
                args.setCancel(true);
                // The model is marked unchanged because the standard save is cancelled and the
                // record is written manually below.
                this.getModel().setDataChanged(false);
                Object id = getModel().getValue("id");
                Object parentid = getModel().getValue("parentid");
                // Loads the stored record by id and sets only its name, so number, parent and
                // model keep their stored values.
                DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), "eb_cenplanclassifyentity");
                dataEntity.set("name", name);
                SaveServiceHelper.update(dataEntity);
                Map<String, Object> map = new HashMap<String, Object>(16);
                map.put("id", id);
                map.put("parentid", parentid);
                map.put("name", name);
                // The parent gets the same id, parentid and name keys as after a create, so it can
                // handle both cases the same way.
                this.getView().returnDataToParent(map);
                this.getView().close();
            }

        }

    }

    /**
     * Accepts 1 to 50 characters that are ASCII letters, digits or CJK ideographs U+4E00 to
     * U+9FA5. For example, "Plan A" fails because of the space, and "PlanA" passes.
     */
    private boolean checkName(String name) {

        String regex = "^[a-zA-Z0-9\\u4E00-\\u9FA5]{1,50}$";
        boolean ismatch = Pattern.matches(regex, name);
        if (!ismatch) {
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "save")
                && (args.getOperationResult() == null || args.getOperationResult().isSuccess())) {
            // Sends id, parent id and name back so the parent view can show the node that was just
            // saved.
            Object id = getModel().getValue("id");
            Object parentid = getModel().getValue("parentid");
            Object name = getModel().getValue("name");
            Map<String, Object> map = new HashMap<String, Object>(16);
            map.put("id", id);
            map.put("parentid", parentid);
            map.put("name", name);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }

    }
}
