// Stand-in, not the real class: the event before an F7 (selection list) opens for a field, as the runner delivers it.
package kd.bos.form.field.events;

import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent {
    private Object source;
    private int row;
    private IDataEntityProperty property;
    private String sourceMethod;
    private boolean cancel;
    private FormShowParameter formShowParameter;
    private List<QFilter> customQFilters = new java.util.ArrayList<>();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter) {
        this.source = source;
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public BeforeF7SelectEvent() {
    }

    public BeforeF7SelectEvent(Object eb_singletreef7, int value, Object object) {
        this.source = eb_singletreef7;
        this.row = value;
    }

    public BeforeF7SelectEvent(Object source, int value, Long id, Object sourceMethod) {
        this.source = source;
        this.row = value;
        this.sourceMethod = sourceMethod == null ? null : sourceMethod.toString();
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public Object getSource() {
        return source;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCancel(Boolean cancel) {
        this.cancel = Boolean.TRUE.equals(cancel);
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void addCustomQFilter(Object qFilter) {
        if (qFilter instanceof QFilter) {
            customQFilters.add((QFilter) qFilter);
        }
    }

    public void setFormShowParameter(Object formShowParameter) {
        this.formShowParameter = (FormShowParameter) formShowParameter;
    }

    public void setCustomQFilters(Object customQFilters) {
        this.customQFilters = (List<QFilter>) customQFilters;
    }
}
