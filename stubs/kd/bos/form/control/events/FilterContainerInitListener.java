// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import kd.bos.form.events.FilterContainerInitArgs;

public interface FilterContainerInitListener {

    default void filterContainerInit(FilterContainerInitEvent event) {
    }

    default void filterContainerInit(FilterContainerInitArgs args) {
    }
}
