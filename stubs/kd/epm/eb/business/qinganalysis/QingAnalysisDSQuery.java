// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis;

public class QingAnalysisDSQuery {

    public QingAnalysisDSQuery() {
    }

    public QingAnalysisDSQuery(Object dataModel, Object modelCache, long dataSetId, Object processor, int startRow, int limit) {
    }

    public long getTotalCount() {
        return 0L;
    }

    public void query() {
    }
}
