// Stand-in, not the real class: only what this project calls, with plain defaults; a report list whose selected rows
// are those the run selects in the view (select:<id>[,<id>]), row i being the store record of the i-th selected id.
package kd.bos.report;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public class ReportList extends kd.bos.form.control.Control {

    private final kd.bos.form.control.AbstractGrid.GridState entryState = new kd.bos.form.control.AbstractGrid.GridState() {
        @Override
        public int[] getSelectedRows() {
            return java.util.stream.IntStream.range(0, selected().size()).toArray();
        }
    };

    private final kd.bos.entity.report.IReportListModel reportModel = new kd.bos.entity.report.IReportListModel() {
        @Override
        public kd.bos.dataentity.entity.DynamicObject getRowData(int row) {
            return row < selected().size() ? kd.bos.runner.Store.anyById(selected().get(row).getPrimaryKeyValue()) : null;
        }

        @Override
        public int getRowCount() {
            return selected().size();
        }
    };

    private java.util.List<kd.bos.entity.datamodel.ListSelectedRow> selected() {
        return getView() instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) getView()).getSelectedRows() : java.util.Collections.emptyList();
    }

    public kd.bos.form.control.AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    public kd.bos.entity.report.IReportListModel getReportModel() {
        return reportModel;
    }

    public void addHyperClickListener(Object reportQueryListPagePlugin) {
    }
}
