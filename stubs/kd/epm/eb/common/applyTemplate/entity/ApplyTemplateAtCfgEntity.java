// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity;

public class ApplyTemplateAtCfgEntity {

    public ApplyTemplateAtCfgEntity() {
    }

    public String getAuditTrailUse() {
        return null;
    }

    public Long getAuditTrailMemId() {
        return null;
    }

    public void setAuditTrailMemId(long id) {
    }

    public void setAuditTrailMemNum(String number) {
    }

    public void setAuditTrailUse(Object code) {
    }
}
