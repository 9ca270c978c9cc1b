// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

public class DateRangeEdit extends kd.bos.form.control.Control {

    public String getStartDateFieldKey() {
        return null;
    }

    public String getEndDateFieldKey() {
        return null;
    }
}
