// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.report;

import java.util.List;
import kd.bos.algo.DataSet;

public class AbstractReportListDataPlugin {

    public AbstractReportListDataPlugin() {
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return null;
    }

    public ReportQueryParam getQueryParam() {
        return null;
    }

    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        return null;
    }
}
