// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service;

import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class AlgoCalcUtils {

    public static String getCubeNumber(Object datasetid) {
        return null;
    }

    public static kd.epm.eb.common.olapdao.BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List dimensionList) {
        return null;
    }
}
