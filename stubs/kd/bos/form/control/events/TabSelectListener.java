// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.Map;

public interface TabSelectListener {

    default void tabSelected(TabSelectEvent tabSelectEvent) {
    }

}
