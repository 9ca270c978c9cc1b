package kd.epm.eb.formplugin.formula;

import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class AllocateTemplate {

    public AllocateTemplate() {
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void addClickListeners(String[] strings) {
    }

    public <T> T getControl(String string) {
        return null;
    }

    public Object getFormCustomParam(String string) {
        return null;
    }

    public void afterCreateNewData(EventObject e) {
    }

    public IDataModel getModel() {
        return null;
    }

    public Object getValue(String string, String string2) {
        return null;
    }

    public void click(EventObject evt) {
    }

    public IPageCache getPageCache() {
        return null;
    }

    public IFormView getView() {
        return null;
    }

    protected void initAllocate() {
    }

    protected void initAllocateTree() {
    }

    protected void initAntiallocate() {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public Object getBizAppId() {
        return null;
    }

    public Object getBizEntityNumber() {
        return null;
    }

    protected void allocate() {
    }

    protected void antiAllocate() {
    }
}
