// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

public class DateTimeEdit extends kd.bos.form.control.Control {

    public void setMinDate(Object object) {
    }

    public void setIsStartDate(boolean flag) {
    }

    public void setRelatedDate(String string) {
    }
}
