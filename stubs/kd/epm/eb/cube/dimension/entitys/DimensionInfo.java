// Stand-in, not the real class: the fields of an epm_dimension record.
package kd.epm.eb.cube.dimension.entitys;

public class DimensionInfo implements java.io.Serializable {

    private long id;
    private String number;
    private String name;
    private String shortNumber;
    private String membermodel;
    private boolean sysDimension;

    public DimensionInfo() {
    }

    DimensionInfo(kd.bos.dataentity.entity.DynamicObject dim) {
        this.id = dim.getLong("id");
        this.number = dim.getString("number");
        this.name = dim.getString("name");
        this.shortNumber = dim.getString("shortnumber");
        this.membermodel = dim.getString("membermodel");
        this.sysDimension = Boolean.TRUE.equals(dim.get("issysdimension"));
    }

    public String getNumber() {
        return number;
    }

    public String getMembermodel() {
        return membermodel;
    }

    public long getId() {
        return id;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }

    public String getName() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
