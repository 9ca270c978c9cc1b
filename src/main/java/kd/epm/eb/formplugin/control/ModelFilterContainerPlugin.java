package kd.epm.eb.formplugin.control;

import java.util.EventObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;

public class ModelFilterContainerPlugin {

    public ModelFilterContainerPlugin() {
    }

    public void registerListener(EventObject e) {
    }

    public BillList getControl(String string) {
        return null;
    }

    public void addItemClickListeners(String string) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public IFormView getView() {
        return null;
    }

    public void writeLog(String string, MultiLangEnumBridge multiLangEnumBridge, MultiLangEnumBridge opDesc, String[] strings) {
    }

    public void writeLog(Object object, Object operateKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, Object object2) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public Object getPageCache() {
        return null;
    }

    public String getBizEntityNumber() {
        return null;
    }
}
