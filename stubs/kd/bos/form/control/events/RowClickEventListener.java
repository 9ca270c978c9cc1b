// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.Map;
import kd.bos.list.events.ListRowClickEvent;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }


}
