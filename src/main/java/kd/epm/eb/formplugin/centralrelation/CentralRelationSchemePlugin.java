/*
 * Drives the form for one relation scheme record. On creation it seeds the range and organization
 * from the opener's parameters, and in edit mode also a default name and a number generated by the
 * service. Before any operation it checks the number rule and the name, and a save also fails if
 * the number is already used within the same model. After a save that reports success ids, it
 * notifies and logs on the parent view, returns the first saved id and closes.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class CentralRelationSchemePlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        this.presetData();
    }

    private void presetData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String openType = (String) formShowParameter.getCustomParam("openType");
        // These custom parameters are cast directly to Long, so the opener must pass them as Long
        // values.
        Long centralRange = (Long) formShowParameter.getCustomParam("centralrange");
        Long entity = (Long) formShowParameter.getCustomParam("entity");
        Long model = (Long) formShowParameter.getCustomParam("model");

        // Only edit mode fills in a default name and number; centralrange and entity are set in
        // every mode.
        if ("edit".equals(openType)) {
            // 创建默认名称和Number
            String defaultNumber = CentralRelationService.getInstance().getDefaultRelSchemeNumber(model, entity, centralRange);
            this.getModel().setValue("name", ResManager.getLocaleString("默认归口关系方案", "CentralRelationSettingPlugin_7", "epm-eb-formplugin"));
            this.getModel().setValue("number", defaultNumber);
        }

        // 设置归口关注范围、默认组织
        this.getModel().setValue("centralrange", centralRange);
        this.getModel().setValue("entity", entity);
    }


    @Override
    public Long getModelId() {
        // Read directly from the opener's model parameter; it scopes the duplicate-number query.
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The number rule and the name check run before every operation type; only the duplicate
        // check below is limited to save.
        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String number = dataEntity.getString("number");
        String name = dataEntity.getString("name");

        // A non-empty result is the message to show, and the first failed check cancels the
        // operation.
        String numberError = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(numberError)) {
            this.getView().showTipNotification(numberError);
            args.setCancel(true);
            return;
        }

        // A name made only of spaces counts as empty.
        if (name == null || StringUtils.isEmpty(name.trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("方案名称不允许为空。", "CentralRelationSettingPlugin_33", "epm-eb-formplugin"));
            args.setCancel(true);
            return;
        }

        if ("save".equals(opType)) {
            // Numbers are compared within the range's model; for a record that already has an id,
            // that id is excluded, so saving it again with its own number passes.
            QFilter qFilter = new QFilter("centralrange.model", "=", this.getModelId()).and("number", "=", number);
            Object id = this.getModel().getValue("id");
            if (IDUtils.isNotNull(IDUtils.toLong(id))) {
                qFilter.and("id", "!=", id);
            }
            boolean exists = QueryServiceHelper.exists("eb_centralrelscheme", qFilter.toArray());
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString("同一体系下归口关系方案编码不允许重复。", "CentralRelationSettingPlugin_31", "epm-eb-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // Returns quietly, leaving the form open, when the save reported no success ids.
            List<Object> successPkIds = args.getOperationResult() == null ? null : args.getOperationResult().getSuccessPkIds();
            if (successPkIds == null || successPkIds.isEmpty()) {
                return;
            }
            // The notification goes to the parent view because this form closes right after.
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CentralRelationSettingPlugin_15", "epm-eb-formplugin"));
            this.writeLog("save", new MultiLangEnumBridge("保存", "CentralRangePlugin_14", "epm-eb-formplugin"), new MultiLangEnumBridge("归口关系方案已保存。", "CentralRangePlugin_18", "epm-eb-formplugin"));

            // Only a save that produced at least one success id gets here; the first id is returned
            // to the parent before the form closes.
            this.getView().returnDataToParent(successPkIds.get(0));
            this.getView().close();
        }
    }
}
