// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance,
// getAppAdjustRecordNew no records.
package kd.epm.eb.business.centralapproval;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.RecordSearchEntry;

public class ApproveRecordUtil {

    public static ApproveRecordUtil getInstance() {
        return new ApproveRecordUtil();
    }

    public List<AppAdjustRecord> getAppAdjustRecords(Map rowDimMembIds, Object templateID, Object datasetId, Object modelId, Object object) {
        return null;
    }

    public void saveAdjustRecord(List recordObjs, Map hideDimMap, Map colDimMap, Object curPlans, Object curCentralScheme, Long modelId, String srcBillNumber, String string, String bhBillNumber, String string2, String string3) {
    }

    public List<AppAdjustRecord> getAppAdjustRecordNew(RecordSearchEntry recordSearchEntry, List billnos) {
        return new java.util.ArrayList<>(); // no adjust records kept here
    }

    public List<AppAdjustRecord> getAppAdjustRecords(RecordSearchEntry recordSearchEntry) {
        return null;
    }
}
