package kd.epm.eb.formplugin.applybill.fileImport;

/**
 * The kind of a row in the statistics export (BgStatisticsDataExportPlugin): a detail row, a
 * detail row of a collect bill, a summary (not detail) row, or the root row.
 */
public enum DataType {
    DETAIL, COLLECT_DETAIL, NOT_DETAIL, ROOT;
}
