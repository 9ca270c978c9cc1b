// Stand-in, not the real class: only what this project calls, a plain data holder (a member in a cell of an entry row).
package kd.epm.eb.common.applybill;

public class EntityCellBaseData implements Cloneable, java.io.Serializable {

    private Long id;
    private String name;
    private String number;
    private boolean leaf;
    private boolean opened;
    private int level;
    private CellGroupStatusEnum groupStatus;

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
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public void setGroupStatus(Object groupStatus) {
        this.groupStatus = (CellGroupStatusEnum) groupStatus;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public void setLevel(Object level) {
        this.level = level == null ? 0 : Integer.parseInt(level.toString());
    }

    public int getLevel() {
        return level;
    }

    public String getNumber() {
        return number;
    }

    public CellGroupStatusEnum getGroupStatus() {
        return groupStatus;
    }

    public void setId(Object value) {
        this.id = value == null ? null : Long.valueOf(value.toString());
    }

    public void setName(Object name) {
        this.name = name == null ? null : name.toString();
    }

    public void setNumber(Object number) {
        this.number = number == null ? null : number.toString();
    }
}
