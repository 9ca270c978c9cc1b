// Stand-in, not the real class: getRowBudgetData gives, per group of rows with the same members and period
// ("<members>@<period>!!<data set>", as rowKey gives it), each row's number with the sum of the cube stand-in's cells of those members.
package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.model.Pair;

public interface IAdjustBillService {

    default Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {
        Map<String, List<Pair<Integer, BigDecimal>>> data = new java.util.LinkedHashMap<>();
        for (Object[] row : adjustBill.getRows()) {
            Map<String, String> members = new java.util.LinkedHashMap<>((Map<String, String>) row[1]);
            if (adjustBill.isActual()) {
                members.put("DataType", "Actual"); // the actual figures: the cells of the actual data type
            }
            for (Map<String, String> period : (List<Map<String, String>>) row[3]) {
                if (period.isEmpty()) {
                    continue;
                }
                Map<String, Object> range = new java.util.LinkedHashMap<>(members);
                range.putAll(period);
                BigDecimal sum = BigDecimal.ZERO;
                for (kd.bos.dataentity.entity.DynamicObject cell : kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.cells(adjustBill.getModelId(), row[2], range)) {
                    sum = sum.add(new BigDecimal(String.valueOf(cell.get("FMONEY"))));
                }
                data.computeIfAbsent(rowKey(members, period.values().iterator().next(), row[2]), k -> new java.util.ArrayList<>()).add(new Pair<>((Integer) row[0], sum));
            }
        }
        return data;
    }

    /** The key of a group of rows: their members, period and data set. */
    default String rowKey(Map<String, String> members, String period, Object datasetId) {
        return members + "@" + period + "!!" + datasetId;
    }
}
