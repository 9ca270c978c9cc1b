package kd.epm.eb.formplugin.sonmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * A plug-in of the main/sub model control: its pages give the main model's parameters of the current
 * operation and prepare their data before a toolbar item runs. A page that gives no parameters
 * answers an empty map (callers read it without a null check) and prepares nothing.
 */
public interface IBgmdMainSubPlugin {

    /**
     * Returns a fresh mutable map on each call, so a caller may add to it without affecting
     * others.
     */
    default Map<String, Object> getMainSubParams(Object obj) {
        return new HashMap<>(16);
    }

    /**
     * Runs before the toolbar item's own handling.
     */
    default void mainSubReadyForDataBeforeItemClick() {
    }
}
