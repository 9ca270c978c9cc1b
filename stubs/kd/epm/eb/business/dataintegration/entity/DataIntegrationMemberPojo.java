// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back.
package kd.epm.eb.business.dataintegration.entity;

public class DataIntegrationMemberPojo {

    private String number;
    private Object scope;
    private Object id;

    public DataIntegrationMemberPojo() {
    }

    public String getMemberNumberString() {
        return number;
    }

    public String getScopeString() {
        return scope == null ? null : String.valueOf(scope);
    }

    public Long getMemberIdLong() {
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
    }

    public void setMemberIdLong(Object id) {
        this.id = id;
    }

    public void setMemberNumberString(String number) {
        this.number = number;
    }

    public void setScopeString(Object scope) {
        this.scope = scope;
    }

    public void setDimensionNumberString(String dimNumber) {
    }
}
