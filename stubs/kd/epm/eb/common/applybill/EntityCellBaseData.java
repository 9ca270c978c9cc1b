// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class EntityCellBaseData implements Cloneable {

    @Override
    public EntityCellBaseData clone() {
        try {
            return (EntityCellBaseData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public EntityCellBaseData() {
    }

    public Long getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public boolean isLeaf() {
        return false;
    }

    public void setOpened(boolean flag) {
    }

    public void setGroupStatus(Object object) {
    }

    public boolean isOpened() {
        return false;
    }

    public void setLeaf(boolean flag) {
    }

    public void setLevel(Object object) {
    }

    public int getLevel() {
        return 0;
    }

    public String getNumber() {
        return null;
    }

    public CellGroupStatusEnum getGroupStatus() {
        return null;
    }

    public void setId(Object value) {
    }

    public void setName(Object string) {
    }

    public void setNumber(Object string) {
    }
}
