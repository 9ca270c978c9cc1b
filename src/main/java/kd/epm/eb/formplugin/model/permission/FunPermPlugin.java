package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;
import java.util.Map;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.PreOpenFormEventArgs;

public class FunPermPlugin {

    public FunPermPlugin() {
    }

    public void initialize() {
    }

    public EntryGrid getControl(String string) {
        return null;
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public IFormView getView() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public Map getPageCache() {
        return null;
    }
}
