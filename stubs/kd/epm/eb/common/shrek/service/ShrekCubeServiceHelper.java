// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

public class ShrekCubeServiceHelper {

    public static boolean existCube(Object modelobj, Dataset dataset) {
        return false;
    }

    public static void updateCube(Object modelobj, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
    }

    public static void createCube(Object modelobj, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
    }
}
