// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.formplugin.util;

public class PermPageCacheUtil {

    public String get(String key) {
        return null;
    }

    public void put(String key, String value) {
    }
}
