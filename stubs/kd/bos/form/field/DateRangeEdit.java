// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

public class DateRangeEdit {

    public String getStartDateFieldKey() {
        return null;
    }

    public String getEndDateFieldKey() {
        return null;
    }
}
