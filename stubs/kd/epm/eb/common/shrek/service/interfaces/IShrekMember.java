// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.service.interfaces;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

public interface IShrekMember {

    default Map<String, Set<String>> verifyMemberFactors(IModelCacheHelper modelCacheHelper, List datasets, String dimNumber, Set memberNums, boolean autoUpdate, ShrekConfig config) {
        return null;
    }
}
