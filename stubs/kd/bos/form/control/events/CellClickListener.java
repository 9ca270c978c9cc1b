// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.Map;
import kd.bos.base.AbstractBasePlugIn;

public interface CellClickListener {

    default void cellClick(CellClickEvent cellClickEvent) {
    }

    default void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    default AbstractBasePlugIn getView() {
        return null;
    }

    default Map getPageCache() {
        return null;
    }
}
