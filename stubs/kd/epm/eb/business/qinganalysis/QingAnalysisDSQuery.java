// Stand-in, not the real class: only what this project calls; the query of a QingAnalysis data source: the count of the
// processor's rows (DataProviderProcessor.rows), and query() hands the page from startRow (at most limit rows) to the processor.
package kd.epm.eb.business.qinganalysis;

import java.util.List;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;

public class QingAnalysisDSQuery {

    private DataProviderProcessor processor;
    private int startRow;
    private int limit;

    public QingAnalysisDSQuery() {
    }

    public QingAnalysisDSQuery(Object dataModel, Object modelCache, long dataSetId, Object processor, int startRow, int limit) {
        this.processor = (DataProviderProcessor) processor;
        this.startRow = startRow;
        this.limit = limit;
    }

    public long getTotalCount() {
        return processor.rows().size();
    }

    public void query() {
        List<Object[]> rows = processor.rows();
        int from = Math.min(startRow, rows.size());
        processor.getQingData().setRows(new java.util.ArrayList<>(rows.subList(from, (int) Math.min((long) from + limit, rows.size()))));
    }
}
