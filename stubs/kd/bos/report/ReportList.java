// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.report;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public class ReportList {

    public Object getEntryState() {
        return null;
    }

    public PackageDataEvent getReportModel() {
        return null;
    }

    public void addHyperClickListener(Object reportQueryListPagePlugin) {
    }
}
