package kd.epm.eb.formplugin.excel;

import kd.bos.logging.Log;

public class ExcelApiCommon {

    public static Object CACHE_CALLBACKMETHOD;

    public static Object CACHE_CALLBACKBUTTON;

    public static Object KEY_ERROR;

    public static Object KEY_SAVEDATAS;

    public static Object KEY_CELLVALUE;

    public static Object KEY_JSON;

    public static Object KEY_OPERATE;

    public static Object KEY_SETSELECTIONS;

    public static Object KEY_ADDCONTEXTMENUITEMS;

    public static Object KEY_FROZENSHEET;

    public static Object KEY_AREAINFOS;

    public static Object KEY_DIMENSTIONVIEWINFOS;

    public static Object KEY_PAGEDIMFILTERS;

    public static Object KEY_RELATION_DIM_MEM;

    public static Object KEY_PAGEDIMDEFAULTS;

    public static void doLog(String string, Log log) {
    }

    public static String getPageCacheId(String string) {
        return null;
    }
}
