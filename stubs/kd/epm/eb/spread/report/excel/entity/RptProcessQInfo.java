// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.report.excel.entity;

public class RptProcessQInfo {

    public RptProcessQInfo() {
    }

    public RptProcessQInfo(Long templateId, Long periodId, Long versionId, Long dataTypeId, Long schemeOrgViewId) {
    }
}
