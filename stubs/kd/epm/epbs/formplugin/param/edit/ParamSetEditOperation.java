// Stand-in, not the real class: only what this project calls, with plain defaults.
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

public class ParamSetEditOperation {

    public ParamSetEditOperation() {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public Map getPageCache() {
        return null;
    }

    protected void afterSave() {
    }

    public Long getModelId() {
        return null;
    }

    public IFormView getView() {
        return null;
    }

    public boolean validateBeforeSave() {
        return false;
    }

    public <T> T getControl(String string) {
        return null;
    }

    public void initialize() {
    }

    public IDataModel getModel() {
        return null;
    }

    public void afterBindData(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public ParamSettingModel getParamSettingModel() {
        return null;
    }

    public void actionSaveParam(Object customParams) {
    }

    public Object getCustomParams() {
        return null;
    }

    public void registerListener(EventObject e) {
    }

    public boolean validateMustInput() {
        return false;
    }

    protected void setParams() {
    }

    public void actionSaveParam(PsResultModel res) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void addClickListeners(String[] strings) {
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }
}
