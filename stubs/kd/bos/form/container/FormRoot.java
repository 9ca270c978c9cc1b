// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.container;

import java.util.List;
import kd.bos.form.control.Control;

public class FormRoot {

    public List<Control> getItems() {
        return null;
    }
}
