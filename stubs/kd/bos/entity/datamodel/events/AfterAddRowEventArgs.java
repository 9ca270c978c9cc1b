// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {

    public EntryProp getEntryProp() {
        return null;
    }

    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        return null;
    }

    public int getInsertRow() {
        return 0;
    }
}
