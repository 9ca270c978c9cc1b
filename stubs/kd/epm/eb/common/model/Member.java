// Stand-in, not the real class: only what this project calls; keeps id, number, name, long number, leaf, range, dimension and property
// flag (the (id, name, number) constructor sets the first three, (id, name, number, isProperty) the flag too, (id) the id, loadFormCache copies
// them and the long number from a cached member, loadFromDynamicObject from a member record), the rest are plain defaults.
package kd.epm.eb.common.model;

public class Member implements java.io.Serializable {

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private boolean leaf;
    private boolean property;
    private kd.epm.eb.common.cache.impl.Dimension dimension;
    private int range = kd.epm.eb.common.enums.RangeEnum.ONLY.getIndex(); // a member alone unless a range is set

    public Member(Object id, Object name, Object number) {
        setId(id);
        this.name = name == null ? null : name.toString();
        this.number = number == null ? null : number.toString();
    }

    public Member() {
    }

    public Member(Object id, Object name, Object number, Object isProperty) {
        this(id, name, number);
        this.property = Boolean.TRUE.equals(isProperty);
    }

    public Member(Object id) {
        setId(id);
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setId(Object id) {
        this.id = id == null ? null : Long.valueOf(id.toString());
    }

    public int getRange() {
        return range;
    }

    public String getName() {
        return name;
    }

    public kd.epm.eb.common.cache.impl.Dimension getDimension() {
        return dimension;
    }

    public void setLeaf(Object leaf) {
        this.leaf = Boolean.TRUE.equals(leaf);
    }

    public boolean isLeaf() {
        return leaf;
    }

    public static Member loadFormCache(Object rootMember) {
        if (!(rootMember instanceof kd.epm.eb.common.cache.impl.Member)) {
            return null;
        }
        kd.epm.eb.common.cache.impl.Member cached = (kd.epm.eb.common.cache.impl.Member) rootMember;
        Member m = new Member();
        m.id = cached.getId();
        m.number = cached.getNumber();
        m.name = cached.getName();
        m.longNumber = cached.getLongNumber();
        return m;
    }

    public boolean isExclude() {
        return false;
    }

    public void setLevel(int length) {
    }

    public void setRange(Object scope) {
        this.range = scope == null ? 0 : Integer.parseInt(scope.toString());
    }

    public void setExclude(Object exclude) {
    }

    public void setNumber(Object number) {
        this.number = number == null ? null : number.toString();
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setDimension(Object dimension) {
        this.dimension = (kd.epm.eb.common.cache.impl.Dimension) dimension;
    }

    public boolean isProperty() {
        return property;
    }

    public void setName(Object name) {
        this.name = name == null ? null : name.toString();
    }

    public int getLevel() {
        return 0;
    }

    /** The member of a member record: its id, number and name. */
    public static Member loadFromDynamicObject(Object dynamicObject) {
        if (!(dynamicObject instanceof kd.bos.dataentity.entity.DynamicObject)) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject record = (kd.bos.dataentity.entity.DynamicObject) dynamicObject;
        Member m = new Member();
        m.id = record.getLong("id");
        m.number = record.getString("number");
        m.name = record.getString("name");
        return m;
    }

    public void setLongNumber(Object longNumber) {
        this.longNumber = longNumber == null ? null : longNumber.toString();
    }

    public Object getViewId() {
        return null;
    }

    public Object getType() {
        return null;
    }
}
