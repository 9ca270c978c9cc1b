// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.control;

public class BgLockCacheServiceHelper {

    public static void reloadCache(Long modelId, Long bussModelId) {
    }
}
