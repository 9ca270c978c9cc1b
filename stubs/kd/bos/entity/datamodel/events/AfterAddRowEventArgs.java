// Stand-in, not the real class: only what this project calls; the entry and the rows the model added.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {

    private final EntryProp entryProp;
    private final kd.bos.entity.datamodel.RowDataEntity[] rows;

    public AfterAddRowEventArgs(EntryProp entryProp, kd.bos.entity.datamodel.RowDataEntity[] rows) {
        this.entryProp = entryProp;
        this.rows = rows;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        return rows;
    }

    /**
     * Always 0 here, whatever rows were added.
     */
    public int getInsertRow() {
        return 0;
    }
}
