// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.model;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public class BudgetPeriodService {

    public static BudgetPeriodService getInstance() {
        return new BudgetPeriodService();
    }

    public boolean hasModifyDefault(long modelId) {
        return false;
    }

    public DynamicObject queryPeriodObj(Long id) {
        return null;
    }

    public void modifyStartDate(long modelId, Date startDate) {
    }

    public DynamicObject getFirstPeriod(long modelId) {
        return null;
    }

    public void modifyStartDate(long modelId, DynamicObject firstPeriod) {
    }
}
