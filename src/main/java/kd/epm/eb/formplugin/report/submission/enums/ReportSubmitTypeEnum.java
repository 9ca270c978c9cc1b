/*
 * Two batch submit types; ReportSubmitRangeViewParam carries one of them.
 */
package kd.epm.eb.formplugin.report.submission.enums;

public enum ReportSubmitTypeEnum {
    batch_org_commit, batch_report_commit;
}
