// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.elasticsearch;

public class OlapDataAuditEventEnum {

    public static Object RollBudget;

    public static Object AdjustDecompose;

    public static Object ReportImport;

    public static Object OffsetExecute;

    public static Object TargetDecompose;

    public static Object DecomposeAdjust;

    public static Object DataDelete;

    public static Object DataUpload;

    public static Object ExcelApi;

    public static Object VersionCopy;
}
