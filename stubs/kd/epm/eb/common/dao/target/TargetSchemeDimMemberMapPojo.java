// Stand-in, not the real class: only what this project calls; a plain holder of one member mapping.
package kd.epm.eb.common.dao.target;

public class TargetSchemeDimMemberMapPojo {

    private String scrMember;
    private String scrMemberName;
    private String tarMember;
    private String tarMemberName;

    public void setScrMember(String scrMember) {
        this.scrMember = scrMember;
    }

    public void setScrMemberName(String scrMemberName) {
        this.scrMemberName = scrMemberName;
    }

    public void setTarMember(String tarMember) {
        this.tarMember = tarMember;
    }

    public void setTarMemberName(String tarMemberName) {
        this.tarMemberName = tarMemberName;
    }

    public void setSubDimensionId(Object id) {
    }

    public void setSubDimension(Object number) {
    }

    public void setSubMember(String subMemberNumber) {
    }

    public void setSubMemberName(Object name) {
    }

    public String getScrMember() {
        return scrMember;
    }

    public String getScrMemberName() {
        return scrMemberName;
    }

    public String getTarMember() {
        return tarMember;
    }

    public String getTarMemberName() {
        return tarMemberName;
    }

    public Object getSubDimensionId() {
        return null;
    }

    public Object getSubDimension() {
        return null;
    }

    public Object getSubMember() {
        return null;
    }

    public Object getSubMemberName() {
        return null;
    }
}
