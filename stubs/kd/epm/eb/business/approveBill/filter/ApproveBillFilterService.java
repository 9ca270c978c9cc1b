// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.approveBill.filter;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class ApproveBillFilterService {

    public QFilter getQFilter(Long modelId, List billIds) {
        return null;
    }
}
