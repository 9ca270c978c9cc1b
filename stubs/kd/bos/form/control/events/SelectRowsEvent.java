// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.List;

public class SelectRowsEvent {

    public List<Integer> getNewRows() {
        return null;
    }

    public List<Integer> getOldRows() {
        return null;
    }

    public Object getSource() {
        return null;
    }
}
