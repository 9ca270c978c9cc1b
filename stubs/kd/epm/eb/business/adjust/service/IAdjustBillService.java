// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.model.Pair;

public interface IAdjustBillService {

    default Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {
        return null;
    }
}
