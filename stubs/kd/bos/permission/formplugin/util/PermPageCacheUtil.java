// Stand-in, not the real class: only what this project calls; keeps its values in the page cache it is made over.
package kd.bos.permission.formplugin.util;

public class PermPageCacheUtil {

    private kd.bos.form.IPageCache pageCache;

    public PermPageCacheUtil() {
    }

    public PermPageCacheUtil(kd.bos.form.IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache == null ? null : pageCache.get(key);
    }

    public void put(String key, String value) {
        if (pageCache != null) {
            pageCache.put(key, value);
        }
    }
}
