/*
 * Builds a tree of data lock rows. Each node keeps its row index, entity id, number and name, a
 * parent node and parent id, its children and the periods it locks. addChild only appends to this
 * node's list and does not set the child's parent, so callers must link both sides.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.Set;

import java.util.List;

public class DataLockRowNode {

    private Integer rowIndex;

    private String entityNumber;

    private Long id;

    private String entityName;

    /**
     * parent and parentId are set separately, and nothing keeps them in step.
     */
    private DataLockRowNode parent;

    private Long parentId;

    /**
     * children and lockPeriods start empty, and their getters return these same collections, so
     * callers add locked periods through getLockPeriods.
     */
    private List<DataLockRowNode> children = new java.util.ArrayList<>();

    private Set<String> lockPeriods = new java.util.HashSet<>();

    public DataLockRowNode() {
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setEntityName(String name) {
        this.entityName = name;
    }

    public void setEntityNumber(String number) {
        this.entityNumber = number;
    }

    public void setParent(DataLockRowNode parentDataLockRowNode) {
        this.parent = parentDataLockRowNode;
    }

    public void setParentId(Long id) {
        this.parentId = id;
    }

    public Long getId() {
        return id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void addChild(DataLockRowNode dataLockRowNode) {
        this.children.add(dataLockRowNode);
    }

    public List<DataLockRowNode> getChildren() {
        return children;
    }

    public Set<String> getLockPeriods() {
        return lockPeriods;
    }
}
