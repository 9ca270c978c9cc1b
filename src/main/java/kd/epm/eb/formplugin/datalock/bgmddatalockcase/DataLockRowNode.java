package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.List;

public class DataLockRowNode {

    public DataLockRowNode() {
    }

    public Object getRowIndex() {
        return null;
    }

    public String getEntityNumber() {
        return null;
    }

    public void setId(Object id) {
    }

    public void setEntityName(Object name) {
    }

    public void setEntityNumber(Object number) {
    }

    public void setParent(DataLockRowNode parentDataLockRowNode) {
    }

    public void setParentId(Object id) {
    }

    public Object getId() {
        return null;
    }

    public void addChild(DataLockRowNode dataLockRowNode) {
    }

    public List<DataLockRowNode> getChildren() {
        return null;
    }

    public <T> T getLockPeriods() {
        return null;
    }
}
