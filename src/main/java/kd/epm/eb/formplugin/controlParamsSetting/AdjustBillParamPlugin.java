/*
 * Configures two audit-trail member fields, adjust_small and adjust_show, for the current model.
 * Both pickers open a single-select member list on the model's AuditTrail dimension. adjust_small
 * allows leaves only. adjust_show is limited to members on the path of the chosen adjust_small,
 * excluding the dimension number itself. Changing adjust_small clears adjust_show when it no
 * longer fits that path. setDefaultValue fills either field only when the saved parameters lack
 * it: EntityInput for adjust_small, and a control version's adjustment member or ATTotal for
 * adjust_show.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;

public class AdjustBillParamPlugin extends EbParamPlugin implements BeforeF7SelectListener {

    private static final String ADJUST_SMALL = "adjust_small";
    private static final String ADJUST_SHOW = "adjust_show";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit adjustSmall = (BasedataEdit) getControl(ADJUST_SMALL);
        // Each control is null-checked, so a form that lacks one field still registers the other.
        if (adjustSmall != null){
            adjustSmall.addBeforeF7SelectListener(this);
        }
        BasedataEdit adjustShow = (BasedataEdit) getControl(ADJUST_SHOW);
        if(adjustShow != null){
            adjustShow.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key){
            case ADJUST_SMALL:
            case ADJUST_SHOW:
                Long modelId = getModelId();
                // A model id of 0 means no model is chosen, so the picker is cancelled with a tip.
                if (modelId.longValue() == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                            "ExpenseAdjustParamShowPlugin_2", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()), ListSelectedRow.class.getName());
                if(ADJUST_SMALL.equals(key)){
                    // Only leaf members can be chosen as adjust_small.
                    f7Param.setOnlySelLeaf(true);
                }else{
                    Object small = this.getModel().getValue(ADJUST_SMALL);
                    // With adjust_small empty, adjust_show gets the unfiltered AuditTrail list.
                    if(small != null){
                        String longnumber = ((DynamicObject) small).getString("longnumber");
                        // Splitting the long number on "!" yields every number along the path. For
                        // example, "X!Y!Z" offers X, Y and Z, minus any that equals the AuditTrail
                        // dimension number.
                        String[] split = longnumber.split("!");
                        QFilter qFilter = new QFilter("number", "in", split);
                        qFilter.and(new QFilter("number", "!=", SysDimensionEnum.AuditTrail.getNumber()));
                        f7Param.setCustomCommFilters(qFilter.toSerializedString());
                    }
                }
                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(ADJUST_SMALL.equals(name)){
            // Only the first entry of the change set is examined.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if(newValue != null){
                String longnumber = ((DynamicObject) newValue).getString("longnumber");
                Object value = this.getModel().getValue(ADJUST_SHOW);
                if(value !=null){
                    String showNumber = ((DynamicObject) value).getString("longnumber");
                    // This is a substring test on long numbers. With small "A!B!C", show "A!B" is
                    // kept while show "A!D" is cleared.
                    if(!longnumber.contains(showNumber)){
                        this.getModel().setValue(ADJUST_SHOW,null);
                    }
                }
            }
        }
    }

    @Override
    protected void setDefaultValue(){
        Long modelId = getModelId();
        // Without a model, no defaults are loaded.
        if (IDUtils.isNull(modelId)) {
            return;
        }

        ParamSettingModel paramSettingModel =  this.getParamSettingModel();
        JSONObject param = (JSONObject) paramSettingModel.getParamsWithDateType();
        // adjust_small defaults to the model's EntityInput member when no saved value exists; it
        // stays empty if that member is missing.
        if(param == null || IDUtils.isNull(param.getLong(ADJUST_SMALL))){
            QFBuilder qb = new QFBuilder("model", "=", getModelId());
            qb.add("number","=", "EntityInput");
            DynamicObject memberObj = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree",
                    "id,number,name,dimension", qb.toArray());
            if (memberObj != null) {
                this.getModel().setValue(ADJUST_SMALL, memberObj.get("id"));
            }
        }
        if(param == null || IDUtils.isNull(param.getLong(ADJUST_SHOW))){
            QFBuilder versionQb = new QFBuilder("model", "=", getModelId());
            // Only control versions of this model whose audittrail is non-zero are counted.
            versionQb.add("audittrail", "!=", 0);
            DynamicObjectCollection controlVersions = QueryServiceHelper.query("eb_controlversion",
                    "audittrail", versionQb.toArray());
            //仅有一个控制版本设置了调整成员时取其调整成员，否则取ATTotal
            if(controlVersions!= null && controlVersions.size()==1){
                DynamicObject versionObj= (DynamicObject) controlVersions.get(0);
                this.getModel().setValue(ADJUST_SHOW,versionObj.get("audittrail"));
            }else{
                QFBuilder qf = new QFBuilder( "model", "=",  this.getModelId());
                qf.add("number","=","ATTotal");
                DynamicObject adjustShowObj = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree",
                        "id,number,name,dimension",qf.toArray());
                // If the ATTotal member is not found either, adjust_show stays empty.
                if (adjustShowObj != null)
                    this.getModel().setValue(ADJUST_SHOW, adjustShowObj.get("id"));
            }
        }




    }



}
