// Stand-in, not the real class: only what this project calls; queryWarnDatas gives the warning rows of the warning
// reports (bgc_warningreport) of the given ids from the store: each row of their "warndata" entry as a map with the
// dimension names, member numbers and names (dimname, itemnumber, itemname: comma-separated in the row, entity and
// account first), the values and totals it holds (rate, balance, actual, budget, ...total) and need_unit.
package kd.epm.eb.control.warning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class ControlWarningHelper {

    public static List<Map<String, Object>> queryWarnDatas(Set warningId, boolean flag, boolean flag2) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject warn : Store.find("bgc_warningreport", new QFilter("id", "in", warningId), "id", 0)) {
            for (DynamicObject data : warn.getDynamicObjectCollection("warndata")) {
                Map<String, Object> row = new HashMap<>();
                row.put("dimname", new ArrayList<>(Arrays.asList(data.getString("dimname").split(","))));
                row.put("itemnumber", data.getString("itemnumber").split(","));
                row.put("itemname", data.getString("itemname").split(","));
                for (String type : new String[] {"rate", "balance", "actual", "budget"}) {
                    for (String key : new String[] {type, type + "total"}) {
                        if (data.get(key) != null) {
                            row.put(key, data.getBigDecimal(key));
                        }
                    }
                }
                row.put("need_unit", data.getBoolean("need_unit"));
                rows.add(row);
            }
        }
        return rows;
    }
}
