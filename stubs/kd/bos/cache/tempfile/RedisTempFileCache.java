// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.cache.tempfile;

public class RedisTempFileCache {

    public RedisTempFileCache() {
    }

    public boolean exists(String url) {
        return false;
    }
}
