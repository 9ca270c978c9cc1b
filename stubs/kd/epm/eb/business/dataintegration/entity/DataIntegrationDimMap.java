// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

/**
 * Setters ignore their arguments and getters return null, whatever was set before.
 */
public class DataIntegrationDimMap {

    public DataIntegrationDimMap() {
    }

    public String getDimsource() {
        return null;
    }

    public void setId(long id) {
    }

    public void setDimsource(Object dimSource) {
    }

    public void setDimtarget(Object dimTarget) {
    }

    public void setDimmembmapid(Object dimMembMapId) {
    }

    public void setDimmembnum(Object dimMembNum) {
    }

    public void setDimmembviewid(Object dimMembViewId) {
    }

    public String getDimtarget() {
        return null;
    }

    public Long getDimmembmapid() {
        return null;
    }

    public Long getDimmembviewid() {
        return null;
    }

    public String getDimmembnum() {
        return null;
    }
}
