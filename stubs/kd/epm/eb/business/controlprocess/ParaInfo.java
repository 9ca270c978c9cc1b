// Stand-in, not the real class: only what this project calls; a registered bill field or operation (id, name, number, type).
package kd.epm.eb.business.controlprocess;

public class ParaInfo implements java.io.Serializable {

    private final Long fid;
    private final String name;
    private final String number;
    private final Object type;

    public ParaInfo(Long fid, String name, String number, Object type) {
        this.fid = fid;
        this.name = name;
        this.number = number;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Object getType() {
        return type;
    }

    public Long getFid() {
        return fid;
    }
}
