// Stand-in, not the real class: only what this project calls, with plain defaults; an empty report list (no rows, none selected).
package kd.bos.report;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public class ReportList extends kd.bos.form.control.Control {

    private final kd.bos.form.control.AbstractGrid.GridState entryState = new kd.bos.form.control.AbstractGrid.GridState();

    private final kd.bos.entity.report.IReportListModel reportModel = new kd.bos.entity.report.IReportListModel() {
    };

    public kd.bos.form.control.AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    public kd.bos.entity.report.IReportListModel getReportModel() {
        return reportModel;
    }

    public void addHyperClickListener(Object reportQueryListPagePlugin) {
    }
}
