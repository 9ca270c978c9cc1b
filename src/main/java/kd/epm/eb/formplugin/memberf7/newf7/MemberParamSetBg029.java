/*
 * Configures which dimensions are chosen in the "selecteddims" field of a model parameter setting.
 * Its dimension picker lists only the current model's dimensions and hides certain system
 * dimensions, depending on the model's report type. Picking a non-empty set of dimensions raises a
 * Yes/No warning, and any answer but Yes clears the field. After saving, the F7 parameter cache of
 * the model is cleared.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.controlParamsSetting.EbParamPlugin;

public class MemberParamSetBg029 extends EbParamPlugin implements BeforeF7SelectListener  {

    private static final String CONFIRM_CALLBACK_DIMS = "dimChangeConfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataEdit = (BasedataEdit)this.getControl("selecteddims");
        if(dataEdit !=null){
            dataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        beforeF7Select_dims(event);
    }

    /**
     * The control's existing filters are extended rather than replaced. The model filter is always
     * added; the system-dimension exclusion is added only when the model row is found.
     */
    protected void beforeF7Select_dims(BeforeF7SelectEvent event) {
        ListShowParameter showParameter  = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        DynamicObject model = this.getModelDyn();
        filters.add(new QFilter("model", "=", getModelId()));
        if (model!=null) {
            ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getEnumByIndex(model.getString("reportType"));
            Set<String> hideDims = new HashSet<>();
            // Process and Scenario are always hidden. EB models also hide DataType, BG models also
            // hide InternalCompany, and other report types hide only the first two.
            hideDims.add(SysDimensionEnum.Process.getNumber());
            hideDims.add(SysDimensionEnum.Scenario.getNumber());
            if (ApplicationTypeEnum.EB == typeEnum) {
                hideDims.add(SysDimensionEnum.DataType.getNumber());
            } else if (ApplicationTypeEnum.BG == typeEnum) {
                hideDims.add(SysDimensionEnum.InternalCompany.getNumber());
            }
            filters.add(new QFilter("number", "not in", hideDims));
        }

        // The filters are passed to the list together with "dseq" as the ordering.
        showParameter.setListFilterParameter(new ListFilterParameter(filters,"dseq"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        switch(propertyKey) {
            case "selecteddims":
                this.propertyChanged_selectedDims(e);
                break;
            default:
                break;
        }
    }

    private boolean showMessage=true;

    public void propertyChanged_selectedDims(PropertyChangedArgs e) {

        // Clearing the field to null in confirmCallBack arrives here with a null new value and
        // returns. This keeps the confirm from being raised again.
        if (e.getChangeSet()==null || e.getChangeSet().length==0 || e.getChangeSet()[0].getNewValue()==null){
            return;
        }
        if(showMessage &&
                e.getChangeSet()[0].getNewValue() instanceof DynamicObjectCollection){

            DynamicObjectCollection values = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
            // An empty collection means nothing was picked, so no warning is shown.
            if(!values.isEmpty()){
                String message = ResManager.loadKDString("如果相关维度涉及到1万以上的明细成员显示，设置为F7展示明细后，将影响到F7的显示性能，请确认是否仍要继续设置？",
                        "MemberParamSetPlugin_0", "epm-eb-formplugin");
                getView().showConfirm(message, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CONFIRM_CALLBACK_DIMS, this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        // Yes keeps the selection. No, or any other result for this callback id, clears
        // "selecteddims".
        if (MessageBoxResult.Yes == result) {
            return;
        }
        String callBackId = event.getCallBackId();
        if (CONFIRM_CALLBACK_DIMS.equals(callBackId)) {
            this.getModel().setValue("selecteddims", null);
        }
    }

    private DynamicObject getModelDyn(){
        // Returns null when no "epm_model" row has the current model id; only "id" and
        // "reportType" are loaded.
        DynamicObject modelDyn= QueryServiceHelper.queryOne("epm_model","id,reportType",
                new QFilter("id","=",this.getModelId()).toArray());
        return modelDyn;
    }

    @Override
    protected void afterSave() {
        Long modelId = getModelId();
        // Saved settings make the cached F7 parameters of the model outdated, so they are cleared
        // whenever a model id is present.
        if (IDUtils.isNotNull(modelId)) {
            MemberParamsUtils.clearF7ParamsByCache(modelId);
        }
    }

}
