// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.request;

import java.util.List;

public class ReportCheckRangeRequest {

    public ReportCheckRangeRequest() {
    }

    public void setReportList(List reportList) {
    }

    public void setModel(Object id) {
    }

    public void setIncludeNotLeaf(boolean editNoLeafCell) {
    }
}
