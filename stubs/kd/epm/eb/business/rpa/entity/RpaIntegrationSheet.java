// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa.entity;

public class RpaIntegrationSheet {

    public RpaIntegrationSheet() {
    }

    public RpaIntegrationSheet(Object longValue, Object longValue2, Object string, Object string2) {
    }

    public String getEffectStatus() {
        return null;
    }

    public String getMappingStatus() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public Object getTemplateId() {
        return null;
    }
}
