package kd.epm.eb.formplugin.sonmodel;

import java.util.Map;

/**
 * A plug-in of the main/sub model control: its pages give the main model's parameters of the current
 * operation and prepare their data before a toolbar item runs; a page with neither has none.
 */
public interface IBgmdMainSubPlugin {

    default Map<String, Object> getMainSubParams(Object obj) {
        return null;
    }

    default void mainSubReadyForDataBeforeItemClick() {
    }
}
