// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

public class ListCache {

    public ListCache() {
    }

    public ListCache(Object pageCache) {
    }

    public void savePageCache() {
    }
}
