// Stand-in, not the real class: the parameter form plug-in base; a form plug-in, so the view given by setView backs getView, getModel, getPageCache, getControl.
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



    protected void afterSave() {
    }

    public Long getModelId() {
        return null;
    }


    public boolean validateBeforeSave() {
        return false;
    }







    public ParamSettingModel getParamSettingModel() {
        return null;
    }

    public void actionSaveParam(Object customParams) {
    }

    public Object getCustomParams() {
        return null;
    }


    public boolean validateMustInput() {
        return false;
    }

    protected void setParams() {
    }

    public void actionSaveParam(PsResultModel res) {
    }



}
