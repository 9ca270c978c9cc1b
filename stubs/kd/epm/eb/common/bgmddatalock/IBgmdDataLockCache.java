// Stand-in, not the real class: only what this project calls; BgmdDataLockService.getDataLockCache gives the locks of a model
// and business model, isDataLockScope whether one lies in the check map's range.
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

public interface IBgmdDataLockCache {

    boolean isDataLockScope(Map checkMap);
}
