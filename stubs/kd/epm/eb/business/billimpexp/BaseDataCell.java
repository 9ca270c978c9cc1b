// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.billimpexp;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataCell {

    public BaseDataCell() {
    }

    public BaseDataCell(Object obj, int rowIndex, int billSeq) {
    }

    public DynamicObject getBaseData() {
        return null;
    }

    public Integer getRefBillObjSeq() {
        return null;
    }

    public int getRowIndex() {
        return 0;
    }
}
