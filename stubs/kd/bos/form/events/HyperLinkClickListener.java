// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import kd.bos.form.control.events.ClickEvent;

public interface HyperLinkClickListener {

    default void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    default void click(ClickEvent clickEvent) {
    }
}
