// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.cache;

public class RedisModelCache {

    public RedisModelCache() {
    }

    public RedisModelCache(Object dataProvider, Object dataEntityType, Object pageId) {
    }

    public void storeAll(Object dataEntity) {
    }
}
