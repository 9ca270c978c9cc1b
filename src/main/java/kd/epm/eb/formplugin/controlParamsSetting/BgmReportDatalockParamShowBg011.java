/*
 * Sets parameters for report data locking. The audittrail picker shows only leaf members of the
 * model's AuditTrail dimension. Required-field checks run only while datalockswitch is on. After
 * the base setParams, audittrail defaults to the model's EntityInput member when the saved
 * parameters hold no value. afterSave is overridden with an empty body.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;

/**
 * 上报锁定
 */
public class BgmReportDatalockParamShowBg011 extends EbParamPlugin implements BeforeF7SelectListener {

    private static final String PARAM_DATALOCKSWITCH = "datalockswitch";
    private static final String PARAM_AUDITTRAIL = "audittrail";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit audittrail = (BasedataEdit) this.getControl(PARAM_AUDITTRAIL);
        // The control is used without a null check, so the form must contain the audittrail field.
        audittrail.addBeforeF7SelectListener(this);
    }

    /**
     * 前置f7
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String keyName = beforeF7SelectEvent.getProperty().getName();
        if (Objects.equals(PARAM_AUDITTRAIL, keyName)) {
            Long modelId = getModelId();
            // A model id of 0 means no model is chosen, so the picker is cancelled with a tip.
            if (modelId.longValue() == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                        "ExpenseAdjustParamShowPlugin_2", "epm-eb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            //明细成员
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
        }
    }

    @Override
    public boolean validateMustInput() {
        Boolean datalockswitch = (Boolean) this.getModel().getValue(PARAM_DATALOCKSWITCH);
        // With the lock switch off, validation passes whatever the other fields hold.
        if (!datalockswitch) {
            return true;
        }
        return super.validateMustInput();
    }

    /**
     * The empty override means the base class's afterSave behaviour does not run for this form.
     */
    @Override
    protected void afterSave() {
    }

    @Override
    protected void setParams() {
        // The base parameters are loaded first, so the saved audittrail can be checked below.
        super.setParams();
        //设置默认值：明细成员
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            return;
        }
        ParamSettingModel paramSettingModel = this.getParamSettingModel();
        JSONObject param = (JSONObject) paramSettingModel.getParamsWithDateType();
        // The default applies only when the parameters are absent or hold no audittrail id; it
        // stays empty if the EntityInput member is not found.
        if (param == null || IDUtils.isNull(param.getLong(PARAM_AUDITTRAIL))) {
            QFBuilder qb = new QFBuilder("model", "=", modelId);
            qb.add("number", "=", "EntityInput");
            DynamicObject memberObj = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree",
                    "id,number,name,dimension", qb.toArray());
            if (memberObj != null) {
                this.getModel().setValue(PARAM_AUDITTRAIL, memberObj.get("id"));
            }
        }
    }
}
