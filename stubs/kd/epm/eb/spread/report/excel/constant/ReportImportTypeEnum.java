// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.report.excel.constant;

public enum ReportImportTypeEnum {
    IMPORT_BATCH, IMPORT_SINGLE;
}
