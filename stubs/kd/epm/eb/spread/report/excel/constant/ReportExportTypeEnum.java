// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.report.excel.constant;

public enum ReportExportTypeEnum {
    EXPORT_DATA, EXPORT_TEMPLATE, EXPORT_BY_ORG;
}
