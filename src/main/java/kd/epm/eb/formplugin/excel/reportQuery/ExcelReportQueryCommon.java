package kd.epm.eb.formplugin.excel.reportQuery;

/** The keys of the add-in's report query requests, and the client's own report catalog. */
public class ExcelReportQueryCommon {

    /**
     * The key names the add-in's request maps use. Changing a value breaks requests that still
     * send the old key.
     */
    public static Object KEY_MODELID = "modelId";

    public static Object KEY_DATASETID = "dataSetId";

    public static Object KEY_F7Key = "f7Key";

    public static Object KEY_SOLUTIONIDS = "solutionIds";

    public static Object KEY_CATALOGID = "catalogId";

    /** The catalog of the solutions saved from the add-in: not a stored catalog, an id no stored one takes. */
    public static Long reportCatalogId = 1L;

    public static Object KEY_EXCELREPORTTYPE = "excelReportType";

    public static Object KEY_SOLUTIONNUMBER = "solutionNumber";

    public static Object KEY_SOLUTIONNAME = "solutionName";

    public static Object KEY_EXPLANATION = "explanation";

    public static Object KEY_DIMMEMBERS = "dimMembers";
}
