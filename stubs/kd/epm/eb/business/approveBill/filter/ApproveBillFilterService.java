// Stand-in, not the real class: only what this project calls, with plain defaults; a filter of the approval bills of the ids
// given, for the tab: pending ones are submitted (billstatus B), processed ones audited (C), all of them otherwise.
package kd.epm.eb.business.approveBill.filter;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class ApproveBillFilterService {

    private final String tabType;

    public ApproveBillFilterService() {
        this(null);
    }

    public ApproveBillFilterService(String tabType) {
        this.tabType = tabType;
    }

    public QFilter getQFilter(Long modelId, List billIds) {
        QFilter filter = new QFilter("id", "in", billIds.stream().map(id -> Long.valueOf(id.toString())).collect(java.util.stream.Collectors.toList()));
        if ("pending".equals(tabType)) {
            filter.and(new QFilter("billstatus", "=", "B"));
        } else if ("processed".equals(tabType)) {
            filter.and(new QFilter("billstatus", "=", "C"));
        }
        return filter;
    }
}
