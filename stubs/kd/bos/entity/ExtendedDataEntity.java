// Stand-in, not the real class: a data entity handed to an operation, with its bill number and index.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private DynamicObject dataEntity;
    private Object billNo;
    private int dataEntityIndex;

    public ExtendedDataEntity() {
    }

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setBillNo(Object billNo) {
        this.billNo = billNo;
    }

    public Object getBillNo() {
        return billNo;
    }

    public Object getBillPkId() {
        return dataEntity == null ? null : dataEntity.getPkValue();
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
