// Stand-in, not the real class: a base-data value read from a row of an import (the record, its row, its bill).
package kd.epm.eb.business.billimpexp;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataCell {

    private DynamicObject baseData;

    private int rowIndex;

    private Integer refBillObjSeq;

    public BaseDataCell() {
    }

    public BaseDataCell(Object obj, int rowIndex, int billSeq) {
        this.baseData = (DynamicObject) obj;
        this.rowIndex = rowIndex;
        this.refBillObjSeq = billSeq;
    }

    public DynamicObject getBaseData() {
        return baseData;
    }

    public Integer getRefBillObjSeq() {
        return refBillObjSeq;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
