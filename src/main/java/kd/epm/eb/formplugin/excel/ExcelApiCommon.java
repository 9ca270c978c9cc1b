/*
 * Holds the cache and answer-map keys shared by the Excel add-in forms. It also provides a log
 * helper that tags messages and a generator of page ids.
 */
package kd.epm.eb.formplugin.excel;

import java.util.UUID;

import kd.bos.logging.Log;

public class ExcelApiCommon {

    public static final String CACHE_CALLBACKMETHOD = "excel_callbackmethod";

    public static final String CACHE_CALLBACKBUTTON = "excel_callbackbutton:";

    /**
     * ExcelFormView stores any notification text under this key in the spread container's answer.
     */
    public static final String KEY_ERROR = "error";

    public static final String KEY_SAVEDATAS = "savedatas";

    public static final String KEY_CELLVALUE = "cellvalue";

    public static final String KEY_JSON = "json";

    public static final String KEY_OPERATE = "operate";

    public static final String KEY_SETSELECTIONS = "setselections";

    public static final String KEY_ADDCONTEXTMENUITEMS = "addcontextmenuitems";

    public static final String KEY_FROZENSHEET = "frozensheet";

    public static final String KEY_AREAINFOS = "areainfos";

    public static final String KEY_DIMENSTIONVIEWINFOS = "dimensionviewinfos";

    public static final String KEY_PAGEDIMFILTERS = "pagedimfilters";

    public static final String KEY_RELATION_DIM_MEM = "relationdimmem";

    public static final String KEY_PAGEDIMDEFAULTS = "pagedimdefaults";

    /**
     * A null log makes this a no-op; otherwise the message is logged at info level with the prefix
     * excelApi: added.
     */
    public static void doLog(String message, Log log) {
        if (log != null) {
            log.info("excelApi: " + message);
        }
    }

    /** A page id of its own for a form the Excel add-in opens without a browser page. */
    public static String getPageCacheId(String formId) {
        // Example: formId eb_rpt gives eb_rpt_ followed by 32 hex digits, which is the random UUID
        // with its four hyphens removed, so each call yields a new id.
        return formId + "_" + UUID.randomUUID().toString().replace("-", "");
    }
}
