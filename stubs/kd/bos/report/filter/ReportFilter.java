// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.report.filter;

import java.util.List;
import java.util.function.Function;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportPlugin;
import kd.epm.eb.formplugin.perm.UserPermQueryFormPlugin;

public class ReportFilter {

    public void addSearchListener(Function function) {
    }

    public void setSchemeList(List schemeList) {
    }

    public void addSearchListener(UserPermQueryFormPlugin userPermQueryFormPlugin) {
    }

    public void setCollapse(boolean flag) {
    }

    public void search() {
    }

    public void addClickListener(ExecuteAnalyseReportPlugin executeAnalyseReportPlugin) {
    }
}
