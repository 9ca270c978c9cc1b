package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.Map;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

public class ModelDetailsViewEditPlugin {

    public ModelDetailsViewEditPlugin() {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public IFormView getView() {
        return null;
    }

    public void registerListener(EventObject e) {
    }

    public <T> T getControl(String string) {
        return null;
    }

    public void click(EventObject evt) {
    }

    public IDataModel getModel() {
        return null;
    }

    public Map getPageCache() {
        return null;
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public Object afterCreateNewData(Object object) {
        return null;
    }
}
