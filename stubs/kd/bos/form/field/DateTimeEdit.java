// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

public class DateTimeEdit extends kd.bos.form.control.Control {

    public void setMinDate(Object minDate) {
    }

    public void setIsStartDate(boolean isStartDate) {
    }

    public void setRelatedDate(String relatedDate) {
    }
}
