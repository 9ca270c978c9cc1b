// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

public class DataIntegrationMemberPojo {

    public DataIntegrationMemberPojo() {
    }

    public String getMemberNumberString() {
        return null;
    }

    public String getScopeString() {
        return null;
    }

    public Long getMemberIdLong() {
        return null;
    }

    public void setMemberIdLong(Object id) {
    }

    public void setMemberNumberString(String string) {
    }

    public void setScopeString(Object object) {
    }

    public void setDimensionNumberString(String dimNumber) {
    }
}
