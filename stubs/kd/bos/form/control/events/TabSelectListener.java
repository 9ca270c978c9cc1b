// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.Map;
import kd.bos.form.IFormView;

public interface TabSelectListener {

    default void tabSelected(TabSelectEvent tabSelectEvent) {
    }

}
