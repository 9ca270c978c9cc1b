// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import java.util.EventObject;

public interface BeforeBindDataListener {

    default void beforeBindData(EventObject e) {
    }

    default void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
    }
}
