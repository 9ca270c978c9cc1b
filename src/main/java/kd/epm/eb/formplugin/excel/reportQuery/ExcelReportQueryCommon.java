package kd.epm.eb.formplugin.excel.reportQuery;

public class ExcelReportQueryCommon {

    public static Object KEY_MODELID;

    public static Object KEY_DATASETID;

    public static Object KEY_F7Key;

    public static Object KEY_SOLUTIONIDS;

    public static Object KEY_CATALOGID;

    public static Long reportCatalogId;

    public static Object KEY_EXCELREPORTTYPE;

    public static Object KEY_SOLUTIONNUMBER;

    public static Object KEY_SOLUTIONNAME;

    public static Object KEY_EXPLANATION;

    public static Object KEY_DIMMEMBERS;
}
