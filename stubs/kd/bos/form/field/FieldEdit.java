// Stand-in, not the real class: only what this project calls, with plain defaults; its key and view are kept by its stand-in base class; its property is the field of its key, as is its field key.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit() {
    }

    public void setMustInput(Boolean isMustInput) {
    }

    public void setKey(String controlKey) {
        this.key = controlKey;
    }

    public void setModel(Object model) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setEntryKey(String entryKey) {
    }

    public void setCaption(Object localeString) {
    }

    public String getKey() {
        return key;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return key == null ? null : kd.bos.runner.RunnerModel.property(key);
    }

    public void setView(Object view) {
    }

    public String getFieldKey() {
        return key;
    }
}
