// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.utils;

import java.util.List;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;

public class KDOlapRequestUtils {

    public static IKDOlapRequest of(Object id, Long datasetId, SelectCommandInfo queryInfo, boolean flag) {
        return null;
    }

    public static IKDOlapRequest of(IModelCacheHelper modelcache, Long modelId, Long bizModelId, Long dataSetId, Object object, OlapCommandInfo[] olapCommandInfos, List list, boolean flag) {
        return null;
    }
}
