// Stand-in, not the real class: only what this project calls; keeps what is set.
package kd.epm.eb.common.adjrecord;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Holds each value as it is set, with no checks. The Object setters cast to String or Integer, so
 * a value of another type throws ClassCastException, and setUsage with null fails on unboxing.
 */
public class AdjustSaveDto {

    private String adjdimension;

    private Object id;

    private String posStr;

    private Object status;

    private Object data;

    private Object createDate;

    private Object updateDate;

    private Object adjAmount;

    private Object lateramount;

    private String adjdimensionjson;

    private Object adjRemark;

    private DynamicObjectCollection attachments;

    private int usage;

    public AdjustSaveDto() {
    }

    public String getAdjdimension() {
        return adjdimension;
    }

    public Object getId() {
        return id;
    }

    public String getPosStr() {
        return posStr;
    }

    public Object getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }

    public Object getCreateDate() {
        return createDate;
    }

    public Object getUpdateDate() {
        return updateDate;
    }

    public Object getAdjAmount() {
        return adjAmount;
    }

    public Object getLateramount() {
        return lateramount;
    }

    public void setAdjdimension(Object adjdimension) {
        this.adjdimension = (String) adjdimension;
    }

    public void setData(Object unitData) {
        this.data = unitData;
    }

    public void setLateramount(Object unitData) {
        this.lateramount = unitData;
    }

    public void setAttachments(DynamicObjectCollection attachAttachments) {
        this.attachments = attachAttachments;
    }

    public String getAdjdimensionjson() {
        return adjdimensionjson;
    }

    public void setAdjRemark(String adjRemark) {
        this.adjRemark = adjRemark;
    }

    public void setPosStr(Object posStr) {
        this.posStr = (String) posStr;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setAdjAmount(Object adjAll) {
        this.adjAmount = adjAll;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getAdjRemark() {
        return adjRemark;
    }

    public DynamicObjectCollection getAttachments() {
        return attachments;
    }

    public void setUsage(Object usage) {
        this.usage = (Integer) usage;
    }

    public int getUsage() {
        return usage;
    }

    public void setAdjdimensionjson(Object adjdimensionjson) {
        this.adjdimensionjson = (String) adjdimensionjson;
    }
}
