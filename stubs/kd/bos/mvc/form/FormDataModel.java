// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.form;

public class FormDataModel extends kd.bos.entity.datamodel.AbstractFormDataModel {

    public boolean isInitialized() {
        return false;
    }

    public Object getProperty(String propertyName) {
        return null;
    }
}
