// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.report;

public interface IReportListModel {

    default kd.bos.dataentity.entity.DynamicObject getRowData(int row) {
        return null;
    }

    default int getRowCount() {
        return 0;
    }
}
