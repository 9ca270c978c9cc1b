// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.adjust;

import java.util.Set;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.adjust.AdjustBill;

public class AdjustBillConvertor {

    public static AdjustBill dataModel2AdjustBill(Object model, Set completedRowNums, Set periodColumns) {
        return null;
    }

    public static AdjustBill dataModel2AdjustBill(IDataModel dataModel, Set completedRowNums) {
        return null;
    }
}
