// Stand-in, not the real class: only what this project calls, with plain defaults; compressDetail keeps the detail as its
// JSON text (no compression), unCompressDetail gives that text back.
package kd.epm.eb.common.utils;

import java.util.Map;

public class CommonShowDetail {

    public CommonShowDetail() {
    }

    public CommonShowDetail(String string) {
    }

    public static String unCompressDetail(Object object) {
        return object == null ? null : object.toString();
    }

    public CommonShowDetailEntry getEntry(String propvalue, String propvalue2) {
        return null;
    }

    public Map<String, String> getAliasMap() {
        return null;
    }

    public Map<String, CommonShowDetailEntry> getEntryMap() {
        return null;
    }

    public Object getShowAlias() {
        return null;
    }

    public boolean isEmpty() {
        return false;
    }

    public static String compressDetail(Object detail) {
        return detail == null || detail instanceof String ? (String) detail : com.alibaba.fastjson.JSON.toJSONString(detail);
    }
}
