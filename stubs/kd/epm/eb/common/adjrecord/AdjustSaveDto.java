// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.adjrecord;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AdjustSaveDto {

    public AdjustSaveDto() {
    }

    public String getAdjdimension() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public String getPosStr() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public Object getData() {
        return null;
    }

    public Object getCreateDate() {
        return null;
    }

    public Object getUpdateDate() {
        return null;
    }

    public Object getAdjAmount() {
        return null;
    }

    public Object getLateramount() {
        return null;
    }

    public void setAdjdimension(Object string) {
    }

    public void setData(Object unitData) {
    }

    public void setLateramount(Object unitData) {
    }

    public void setAttachments(DynamicObjectCollection attachAttachments) {
    }

    public String getAdjdimensionjson() {
        return null;
    }

    public void setAdjRemark(String adjRemark) {
    }

    public void setPosStr(Object p2) {
    }

    public void setId(Object longValue) {
    }

    public void setCreateDate(String string) {
    }

    public void setUpdateDate(String string) {
    }

    public void setAdjAmount(Object adjAll) {
    }

    public void setStatus(String status) {
    }

    public Object getAdjRemark() {
        return null;
    }

    public DynamicObjectCollection getAttachments() {
        return null;
    }

    public void setUsage(Object usage) {
    }

    public int getUsage() {
        return 0;
    }

    public void setAdjdimensionjson(Object string) {
    }
}
