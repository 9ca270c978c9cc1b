// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;

public class QueryService {

    public static QueryService getInstance() {
        return new QueryService();
    }

    public Object getCellValue(IModelCacheHelper modelCache, Map queryCellMap, List sortedDimList, Map bgCellMap, BigDecimal dataUnit) {
        return null;
    }

    public Map<MembersKey, BGCell> queryCurrData(long modelId, long datasetId, Object object, Map queryDim, Map viewMap) {
        return null;
    }
}
