// Stand-in, not the real class: only what this project calls, with plain defaults; getProperty gives the field's property
// (an integer field's IntegerProp, one per control).
package kd.bos.form.field;

public class DecimalEdit extends kd.bos.form.control.Control {

    private Object property;

    public Object getProperty() {
        if (property == null) {
            property = new kd.bos.entity.property.IntegerProp();
        }
        return property;
    }

    public void setMustInput(boolean mustInput) {
    }
}
