// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.List;
import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent {

    public List<RowDataEntity> getRows() {
        return null;
    }

    public int getStartIndex() {
        return 0;
    }

    public void setReloadRows(boolean reloadRows) {
    }

    public Object getSource() {
        return null;
    }
}
