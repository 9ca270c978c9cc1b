// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its search listeners (the runner's
// query: event calls them); search() is a search the page starts, which the runner then runs (report:<class>).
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

    public void setCollapse(boolean collapse) {
    }

    public void search() {
        if (getView() instanceof kd.bos.runner.RunnerView) {
            ((kd.bos.runner.RunnerView) getView()).searched = true;
        }
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener executeAnalyseReportPlugin) {
    }
}
