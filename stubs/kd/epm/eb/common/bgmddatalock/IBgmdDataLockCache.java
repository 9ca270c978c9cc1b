// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

public interface IBgmdDataLockCache {

    default boolean isDataLockScope(Map checkMap) {
        return false;
    }
}
