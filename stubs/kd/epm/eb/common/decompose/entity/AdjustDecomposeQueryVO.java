// Stand-in, not the real class: a query of adjust records, keeping the record and detail it is set.
package kd.epm.eb.common.decompose.entity;

public class AdjustDecomposeQueryVO {

    public AdjustDecomposeQueryVO() {
    }

    private AdjustDecomposeRecord record;
    private AdjustDecomposeDetail detail;

    public void setAdjustDecomposeRecord(AdjustDecomposeRecord recordQuery) {
        record = recordQuery;
    }

    public void setAdjustDecomposeDetail(AdjustDecomposeDetail adjustDecomposeDetailQuery) {
        detail = adjustDecomposeDetailQuery;
    }

    public AdjustDecomposeRecord getAdjustDecomposeRecord() {
        return record;
    }

    public AdjustDecomposeDetail getAdjustDecomposeDetail() {
        return detail;
    }
}
