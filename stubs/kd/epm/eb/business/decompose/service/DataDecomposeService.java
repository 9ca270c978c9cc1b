// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.decompose.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class DataDecomposeService {

    public static DataDecomposeService getInstance() {
        return new DataDecomposeService();
    }

    public void delDetail(Long modelId, Long datasetId, Map memberMap) {
    }

    public IKDCell queryCell(Object datasetId, Map memberMap, IModelCacheHelper modelCacheHelper, Map dimensionViewMap) {
        return null;
    }

    public void avgToDetail(Long modelId, List numberCells) {
    }

    public void adjustBack(Long modelId, Long datasetId, Map memberMap, BigDecimal value, String dimNumber, Map dimViewMap) {
    }

    public void adjustToOlap(long value, List list, Map cellViewMap) {
    }

    public Map<String, BigDecimal> queryValues(Object dimNumber, Long datasetId, List memberMaps, IModelCacheHelper modelCacheContext, Map dimViewMap) {
        return null;
    }

    public Map<String, IKDValue> queryValues(Long datasetId, List memberList, IModelCacheHelper modelCacheHelper, Map dimensionView) {
        return null;
    }

    public void adjustToOlap(Long id, Long datasetId, List cells, boolean flag, Map cellViewMap) {
    }
}
