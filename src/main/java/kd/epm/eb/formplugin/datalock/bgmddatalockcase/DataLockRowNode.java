package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.Set;

import java.util.List;

public class DataLockRowNode {

    private Object rowIndex;

    private String entityNumber;

    private Object id;

    private Object entityName;

    private DataLockRowNode parent;

    private Object parentId;

    private List<DataLockRowNode> children = new java.util.ArrayList<>();

    private Set<String> lockPeriods = new java.util.HashSet<>();

    public DataLockRowNode() {
    }

    public Object getRowIndex() {
        return rowIndex;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setEntityName(Object name) {
        this.entityName = name;
    }

    public void setEntityNumber(String number) {
        this.entityNumber = number;
    }

    public void setParent(DataLockRowNode parentDataLockRowNode) {
        this.parent = parentDataLockRowNode;
    }

    public void setParentId(Object id) {
        this.parentId = id;
    }

    public Object getId() {
        return id;
    }

    public void addChild(DataLockRowNode dataLockRowNode) {
    }

    public List<DataLockRowNode> getChildren() {
        return children;
    }

    public Set<String> getLockPeriods() {
        return lockPeriods;
    }
}
