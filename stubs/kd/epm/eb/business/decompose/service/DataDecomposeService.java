// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// delDetail clears the detail cells (the leaf members below each member of the combination) of the OLAP stand-in;
// avgToDetail writes each cell's value spread evenly over the detail cells below it; queryCell sums the cells of a member map;
// adjustToOlap adds adjustments' changes to their cells.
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
        List<List<String>> details = details(modelId, memberMap);
        List<String> dims = new java.util.ArrayList<>(memberMap.keySet());
        kd.epm.eb.common.shrek.controller.IShrekSave save = kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.saveData(modelId, datasetId, dims, null);
        details.forEach(members -> save.add(members.toArray(), null));
    }

    /** The leaf member combinations below a member combination (in the order of its dimensions). */
    private static List<List<String>> details(Long modelId, Map<?, ?> memberMap) {
        IModelCacheHelper modelCache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
        List<List<String>> combos = new java.util.ArrayList<>();
        combos.add(new java.util.ArrayList<>());
        for (Map.Entry<?, ?> e : memberMap.entrySet()) {
            kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(e.getKey(), null, e.getValue());
            List<String> leaves = new java.util.ArrayList<>();
            if (member == null) {
                leaves.add(String.valueOf(e.getValue()));
            } else {
                member.getLeaf().forEach(m -> leaves.add(m.getNumber()));
            }
            List<List<String>> next = new java.util.ArrayList<>();
            for (List<String> combo : combos) {
                for (String leaf : leaves) {
                    List<String> c = new java.util.ArrayList<>(combo);
                    c.add(leaf);
                    next.add(c);
                }
            }
            combos = next;
        }
        return combos;
    }

    /** The cell of the member map in the cube stand-in (the sum of its cells), or null where it holds none. */
    public IKDCell queryCell(Object datasetId, Map memberMap, IModelCacheHelper modelCacheHelper, Map dimensionViewMap) {
        List<kd.bos.dataentity.entity.DynamicObject> cells = kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.cells(modelCacheHelper.getModelobj().getId(), datasetId, memberMap);
        if (cells.isEmpty()) {
            return null;
        }
        IKDCell cell = new IKDCell();
        cell.setValue(cells.stream().map(c -> new BigDecimal(String.valueOf(c.get("FMONEY")))).reduce(BigDecimal.ZERO, BigDecimal::add));
        return cell;
    }

    public void avgToDetail(Long modelId, List numberCells) {
        for (Object o : numberCells) {
            kd.epm.eb.common.decompose.entity.BgNumberCell cell = (kd.epm.eb.common.decompose.entity.BgNumberCell) o;
            List<List<String>> details = details(modelId, cell.getMemberMap());
            BigDecimal share = new BigDecimal(String.valueOf(cell.getValue())).divide(BigDecimal.valueOf(details.size()), 10, java.math.RoundingMode.HALF_UP);
            kd.epm.eb.common.shrek.controller.IShrekSave save = kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.saveData(modelId,
                    cell.getDatasetId(), new java.util.ArrayList<>(cell.getMemberMap().keySet()), null);
            details.forEach(members -> save.add(members.toArray(), share.stripTrailingZeros()));
        }
    }

    public void adjustBack(Long modelId, Long datasetId, Map memberMap, BigDecimal value, String dimNumber, Map dimViewMap) {
    }

    public void adjustToOlap(long value, List cells, Map cellViewMap) {
    }

    public Map<String, BigDecimal> queryValues(Object dimNumber, Long datasetId, List memberMaps, IModelCacheHelper modelCacheContext, Map dimViewMap) {
        return null;
    }

    public Map<String, IKDValue> queryValues(Long datasetId, List memberList, IModelCacheHelper modelCacheHelper, Map dimensionView) {
        return null;
    }

    /** Adds each cell's value (an adjustment's change) to the cube stand-in's cell of its member map. */
    public void adjustToOlap(Long id, Long datasetId, List cells, boolean deleteOld, Map cellViewMap) {
        for (Object o : cells) {
            kd.epm.eb.common.olapdao.BGCell cell = (kd.epm.eb.common.olapdao.BGCell) o;
            BigDecimal value = kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.cells(id, datasetId, cell.getMemberMap()).stream()
                    .map(c -> new BigDecimal(String.valueOf(c.get("FMONEY")))).reduce(new BigDecimal(String.valueOf(cell.getValue())), BigDecimal::add);
            kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.saveData(id, datasetId, new java.util.ArrayList<>(cell.getMemberMap().keySet()), null)
                    .add(cell.getMemberMap().values().toArray(), value.stripTrailingZeros());
        }
    }
}
