// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance. The periods
// are the model's budget period members (epm_bperiodmembertree) in the store with their start and end dates: the default start
// of a period is the first day of its month, a model whose first period starts on another day has a modified start, and a
// modified start puts every period's start on that day of its month and its end on the day before it after the months it spans.
package kd.epm.eb.business.model;

import java.util.Calendar;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public class BudgetPeriodService {

    private static final String PERIOD = "epm_bperiodmembertree";

    public static BudgetPeriodService getInstance() {
        return new BudgetPeriodService();
    }

    public boolean hasModifyDefault(long modelId) {
        DynamicObject first = getFirstPeriod(modelId);
        return first != null && dayOfMonth(first.getDate("startdate")) != 1;
    }

    public DynamicObject queryPeriodObj(Long id) {
        return kd.bos.runner.Store.byId(PERIOD, id);
    }

    public void modifyStartDate(long modelId, Date startDate) {
        int startDay = dayOfMonth(startDate);
        for (DynamicObject period : periods(modelId)) {
            Calendar start = Calendar.getInstance();
            start.setTime(period.getDate("startdate"));
            Calendar end = Calendar.getInstance();
            end.setTime(period.getDate("enddate") == null ? period.getDate("startdate") : period.getDate("enddate"));
            int months = 12 * (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) + end.get(Calendar.MONTH) - start.get(Calendar.MONTH)
                    + (end.get(Calendar.DAY_OF_MONTH) >= start.get(Calendar.DAY_OF_MONTH) ? 1 : 0); // the months the period spans
            start.set(Calendar.DAY_OF_MONTH, startDay);
            end.setTime(start.getTime());
            end.add(Calendar.MONTH, months);
            end.add(Calendar.DAY_OF_MONTH, -1);
            period.set("startdate", start.getTime());
            period.set("enddate", end.getTime());
            kd.bos.runner.Store.save(period);
        }
    }

    /** The period with the earliest start date. */
    public DynamicObject getFirstPeriod(long modelId) {
        return periods(modelId).stream().min(java.util.Comparator.comparing(p -> p.getDate("startdate"))).orElse(null);
    }

    public void modifyStartDate(long modelId, DynamicObject firstPeriod) {
        modifyStartDate(modelId, firstPeriod.getDate("startdate"));
    }

    private static java.util.List<DynamicObject> periods(long modelId) {
        java.util.List<DynamicObject> periods = new java.util.ArrayList<>();
        for (DynamicObject period : kd.bos.runner.Store.find(PERIOD, new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)) {
            if (period.getDate("startdate") != null) {
                periods.add(period);
            }
        }
        return periods;
    }

    private static int dayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }
}
