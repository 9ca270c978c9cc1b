package kd.epm.eb.formplugin.spreadplugin;

import java.util.EventObject;
import java.util.Map;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class AbstractTemplateBasePlugin {

    public AbstractTemplateBasePlugin() {
    }

    public void initialize() {
    }

    public IFormView getView() {
        return null;
    }

    public Object getCustomFormParam(String string) {
        return null;
    }

    public void registerListener(EventObject e) {
    }

    public TreeView getControl(String string) {
        return null;
    }

    public void addItemClickListeners(String string) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public Map getPageCache() {
        return null;
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public IEbSpreadManager getSpreadManager() {
        return null;
    }

    public ISpreadContainer getspreadContainer() {
        return null;
    }

    public ITemplateModel getTemplateModel() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void switchSingleTreeF7(BeforeF7SelectEvent e, Long bizModel, SingleTreeF7Parameter singleTreeF7Parameter) {
    }

    public String getCurrentDimNumber(String controlKey) {
        return null;
    }
}
