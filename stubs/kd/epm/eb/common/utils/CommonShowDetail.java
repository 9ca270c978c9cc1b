// Stand-in, not the real class: only what this project calls, with plain defaults; compressDetail keeps the detail as its
// JSON text (no compression), unCompressDetail gives that text back; it keeps its entries by key (toString: their columns and rows).
package kd.epm.eb.common.utils;

import java.util.Map;

public class CommonShowDetail implements java.io.Serializable {

    private String showAlias;
    private final Map<String, CommonShowDetailEntry> entryMap = new java.util.LinkedHashMap<>();
    private final Map<String, String> aliasMap = new java.util.LinkedHashMap<>();

    public CommonShowDetail() {
    }

    public CommonShowDetail(String alias) {
        showAlias = alias;
    }

    public static String unCompressDetail(Object detail) {
        return detail == null ? null : detail.toString();
    }

    public CommonShowDetailEntry getEntry(String propvalue, String propvalue2) { // the entry of that key (a new one named so)
        aliasMap.putIfAbsent(propvalue, propvalue2);
        return entryMap.computeIfAbsent(propvalue, k -> new CommonShowDetailEntry());
    }

    public Map<String, String> getAliasMap() {
        return aliasMap;
    }

    public Map<String, CommonShowDetailEntry> getEntryMap() {
        return entryMap;
    }

    public Object getShowAlias() {
        return showAlias;
    }

    public boolean isEmpty() {
        return entryMap.isEmpty();
    }

    @Override
    public String toString() {
        return entryMap.values().toString();
    }

    public static String compressDetail(Object detail) {
        return detail == null || detail instanceof String ? (String) detail : com.alibaba.fastjson.JSON.toJSONString(detail);
    }
}
