// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.cache;

public class PageCache {

    public PageCache() {
    }

    public PageCache(Object parentPageId) {
    }

    public String get(String string) {
        return null;
    }
}
