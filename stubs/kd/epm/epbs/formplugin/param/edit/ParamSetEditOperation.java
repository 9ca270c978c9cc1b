// Stand-in, not the real class: the parameter form plug-in base; a form plug-in, so the view given by setView backs getView, getModel, getPageCache, getControl.
// Its parameter's type is the page's form; actionSaveParam saves the form's values as the model's parameter record (epm_paramsetting),
// afterCreateNewData fills the form from that record.
package kd.epm.epbs.formplugin.param.edit;

import java.util.EventObject;
import java.util.Map;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;

public class ParamSetEditOperation extends kd.bos.form.plugin.AbstractFormPlugin {

    public ParamSetEditOperation() {
    }

    /** The page opens with the values of the model's saved parameter record of this type (epm_paramsetting), if there is one. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        kd.bos.runner.Store.find("epm_paramsetting", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model", "=", getModelId()),
                new kd.bos.orm.query.QFilter("type", "=", getParamSettingModel().getType())}, null, 0).stream().findFirst()
                .ifPresent(param -> param.getValues().forEach((k, v) -> {
                    if (!"id".equals(k) && !"model".equals(k) && !"type".equals(k)) {
                        getModel().setValue(k, v);
                    }
                }));
    }



    protected void afterSave() {
    }

    /** The model the page is opened for (custom param model). */
    public Long getModelId() {
        Object model = getView().getFormShowParameter().getCustomParam("model");
        return model == null ? null : Long.valueOf(model.toString());
    }


    public boolean validateBeforeSave() {
        return true;
    }







    /** The page's parameter: its type is the parameter form. */
    public ParamSettingModel getParamSettingModel() {
        return new ParamSettingModel(getView().getFormShowParameter().getFormId());
    }

    /** The form's values saved as the model's parameter record of this type (epm_paramsetting: model, type, the values). */
    public void actionSaveParam(Object customParams) {
        Object type = getParamSettingModel().getType();
        kd.bos.dataentity.entity.DynamicObject param = kd.bos.runner.Store.find("epm_paramsetting", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("model", "=", getModelId()), new kd.bos.orm.query.QFilter("type", "=", type)}, null, 0)
                .stream().findFirst().orElseGet(() -> kd.bos.runner.Store.newObject("epm_paramsetting"));
        getModel().getDataEntity().getValues().forEach((k, v) -> {
            if (!"id".equals(k)) {
                param.set(k, v);
            }
        });
        param.set("model", getModelId());
        param.set("type", type);
        kd.bos.runner.Store.save(param);
        afterSave();
        getView().showSuccessNotification("保存成功。");
    }

    /** The page's custom params. */
    public Object getCustomParams() {
        return getView().getFormShowParameter().getCustomParams();
    }


    public boolean validateMustInput() {
        return false;
    }

    protected void setParams() {
    }

    public void actionSaveParam(PsResultModel res) {
    }



}
