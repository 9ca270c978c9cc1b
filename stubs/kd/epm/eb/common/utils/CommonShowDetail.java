// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Map;

public class CommonShowDetail {

    public CommonShowDetail() {
    }

    public CommonShowDetail(String string) {
    }

    public static String unCompressDetail(Object object) {
        return null;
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
        return null;
    }
}
