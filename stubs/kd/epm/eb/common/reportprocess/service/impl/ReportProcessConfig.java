// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Map;

public class ReportProcessConfig {

    public ReportProcessConfig() {
    }

    public void setTemplateOrgIds(Map memberRefMap) {
    }
}
