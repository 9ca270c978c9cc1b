// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; queryCurrData
// gives the OLAP stand-in's cells (shrek_cell) of the data set in the range (sandboxes are not played), getCellValue the value of
// the cell with the given members (divided by the data unit, if any).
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
        for (Object o : bgCellMap.values()) {
            BGCell cell = (BGCell) o;
            if (sortedDimList.stream().allMatch(d -> java.util.Objects.equals(queryCellMap.get(d), cell.getMemberMap().get(d)))) {
                BigDecimal value = (BigDecimal) cell.getValue();
                return value == null || dataUnit == null ? value : value.divide(dataUnit);
            }
        }
        return null;
    }

    public Map<MembersKey, BGCell> queryCurrData(long modelId, long datasetId, Object sandboxId, Map queryDim, Map viewMap) {
        Map<MembersKey, BGCell> cells = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject cell : kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.cells(modelId, datasetId, queryDim)) {
            Map<String, String> members = new java.util.LinkedHashMap<>();
            for (Object dim : queryDim.keySet()) {
                members.put(String.valueOf(dim), cell.getString(String.valueOf(dim)));
            }
            cells.put(new MembersKey(members.values().toArray(new String[0])), new BGCell(members, cell.get("FMONEY")));
        }
        return cells;
    }
}
