// Stand-in, not the real class: only what this project calls; a row the model added keeps its index and data.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {

    private int rowIndex;
    private DynamicObject dataEntity;

    public RowDataEntity() {
    }

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) { // a row the model added: its index and data
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
