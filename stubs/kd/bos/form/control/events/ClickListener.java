// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.EventObject;
import kd.bos.form.events.FilterContainerSearchClickArgs;

public interface ClickListener {

    default void itemClick(ItemClickEvent evt) {
    }

    default void click(EventObject evt) {
    }

    default void clickRefresh() {
    }

    default void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    default void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }
}
