package kd.epm.eb.formplugin.sonmodel;

import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class MainSubAbstractBillPlugin {

    public MainSubAbstractBillPlugin() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public IFormView getView() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public <T> T getControl(String key) {
        return null;
    }

    public void afterLoadData(EventObject e) {
    }

    public Long getModelId() {
        return null;
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    }
}
