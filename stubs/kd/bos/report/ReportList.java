// Stand-in, not the real class: only what this project calls, with plain defaults; a report list whose selected rows
// are those the run selects in the view (select:<id>[,<id>]), row i being the row the report's query listed whose first column
// (its key) is the i-th selected id, else the store record of that id.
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
            if (row >= selected().size()) {
                return null;
            }
            Object id = selected().get(row).getPrimaryKeyValue();
            java.util.List<kd.bos.dataentity.entity.DynamicObject> listed = getView() instanceof kd.bos.runner.RunnerView
                    ? ((kd.bos.runner.RunnerView) getView()).reportRows : java.util.List.of();
            return listed.stream().filter(r -> String.valueOf(id).equals(String.valueOf(r.getValues().values().iterator().next()))).findFirst()
                    .orElseGet(() -> kd.bos.runner.Store.anyById(id));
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
