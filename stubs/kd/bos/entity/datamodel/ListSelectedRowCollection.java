// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public ListSelectedRowCollection() {
    }

    public Object[] getPrimaryKeyValues() {
        return null;
    }

    public Object serialize() {
        return null;
    }

    public void setClearFlag(boolean flag) {
    }

    public Object[] getEntryPrimaryKeyValues() {
        return null;
    }
}
