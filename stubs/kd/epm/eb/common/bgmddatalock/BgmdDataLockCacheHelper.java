// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.bgmddatalock;

public class BgmdDataLockCacheHelper {

    public static void clearDataLock(long modelId, Long bizModelId) {
    }
}
