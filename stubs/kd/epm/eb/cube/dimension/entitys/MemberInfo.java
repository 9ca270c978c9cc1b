// Stand-in, not the real class: the fields of a member record (id, number, name, longnumber, level, parent,
// membersource) and the row index (seq) a form gives it.
package kd.epm.eb.cube.dimension.entitys;

public class MemberInfo implements java.io.Serializable {

    private long id;
    private String number;
    private String name;
    private String longnumber;
    private int level;
    private long parentId;
    private String membersource;
    private int seq;

    public MemberInfo() {
    }

    MemberInfo(kd.bos.dataentity.entity.DynamicObject member) {
        this.id = member.getLong("id");
        this.number = member.getString("number");
        this.name = member.getString("name");
        this.longnumber = member.getString("longnumber");
        this.level = member.getInt("level");
        Object parent = member.get("parent");
        this.parentId = parent instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) parent).getLong("id")
                : parent instanceof Number ? ((Number) parent).longValue() : 0L;
        this.membersource = member.getString("membersource");
    }

    /** A member of a view: the member record's fields with the view member's id. */
    MemberInfo(kd.bos.dataentity.entity.DynamicObject member, long viewMemberId) {
        this(member);
        this.id = viewMemberId;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public int getLevel() {
        return level;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setSeq(int selectIndex) {
        this.seq = selectIndex;
    }

    public int getSeq() {
        return seq;
    }

    public String getMembersource() {
        return membersource;
    }

    public String getName() {
        return name;
    }

    public long getParentId() {
        return parentId;
    }
}
