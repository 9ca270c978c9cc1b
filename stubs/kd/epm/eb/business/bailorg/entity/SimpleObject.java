// Stand-in, not the real class: only what this project calls; keeps an id, a name and a number.
package kd.epm.eb.business.bailorg.entity;

public class SimpleObject implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String number;

    public SimpleObject() {
    }

    public SimpleObject(String pointSrcMemName, String pointSrcMemNum) {
        this(null, pointSrcMemName, pointSrcMemNum);
    }

    public SimpleObject(Object bailOrgId, Object name, Object number) {
        this.id = bailOrgId == null ? null : Long.valueOf(bailOrgId.toString());
        this.name = name == null ? null : name.toString();
        this.number = number == null ? null : number.toString();
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }
}
