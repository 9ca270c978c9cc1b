// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its search listeners (the runner's
// query: event calls them).
package kd.bos.report.filter;

import java.util.List;
import java.util.function.Function;

public class ReportFilter extends kd.bos.form.control.Control {

    public void addSearchListener(java.util.function.Consumer<kd.bos.report.events.SearchEvent> consumer) {
        getRunnerListeners().add(consumer);
    }

    public void setSchemeList(List schemeList) {
    }

    public void addSearchListener(kd.bos.report.filter.SearchListener userPermQueryFormPlugin) {
        getRunnerListeners().add(userPermQueryFormPlugin);
    }

    public void setCollapse(boolean flag) {
    }

    public void search() {
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener executeAnalyseReportPlugin) {
    }
}
