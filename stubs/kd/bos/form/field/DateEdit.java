// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends kd.bos.form.control.Control {

    public void setMinDate(Date modelDate) {
    }
}
