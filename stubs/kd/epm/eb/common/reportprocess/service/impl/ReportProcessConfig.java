// Stand-in, not the real class: only what this project calls; keeps the organisation members per template.
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Map;

public class ReportProcessConfig {

    public ReportProcessConfig() {
    }

    private Map templateOrgIds;

    public void setTemplateOrgIds(Map memberRefMap) {
        this.templateOrgIds = memberRefMap;
    }

    public Map getTemplateOrgIds() {
        return templateOrgIds;
    }
}
