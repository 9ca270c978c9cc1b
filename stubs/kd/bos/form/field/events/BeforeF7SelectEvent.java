// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field.events;

import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent {

    public BeforeF7SelectEvent() {
    }

    public BeforeF7SelectEvent(Object eb_singletreef7, int value, Object object) {
    }

    public BeforeF7SelectEvent(Object object, int value, Long longValue, Object sourceMethod) {
    }

    public void setCancel(boolean flag) {
    }

    public FormShowParameter getFormShowParameter() {
        return null;
    }

    public IDataEntityProperty getProperty() {
        return null;
    }

    public String getSourceMethod() {
        return null;
    }

    public Object getSource() {
        return null;
    }

    public List<QFilter> getCustomQFilters() {
        return null;
    }

    public void setCancel(Boolean booleanValue) {
    }

    public int getRow() {
        return 0;
    }

    public void addCustomQFilter(Object object) {
    }

    public void setFormShowParameter(Object formShowParameter) {
    }

    public void setCustomQFilters(Object customQFilters) {
    }
}
