// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.request;

import java.util.List;

public class SchemeOrTaskReqeust {

    public SchemeOrTaskReqeust() {
    }

    public void setReportProcessId(List reportIds) {
    }

    public void setReportProcessType(Object index) {
    }

    public void setTaskProcessId(Object taskListId) {
    }
}
