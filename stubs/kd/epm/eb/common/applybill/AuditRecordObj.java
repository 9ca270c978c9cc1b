// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;

public class AuditRecordObj {

    public AuditRecordObj() {
    }

    public List<AdjustRecordColInfo> getChangeDataInfos() {
        return null;
    }

    public void setDataSetId(Object datasetId) {
    }

    public void setTemplateId(Object templateID) {
    }

    public void setRowDimGroup(Map rowDimGroup) {
    }

    public void setNew(boolean isNew) {
    }

    public void setDetail(Object isDetail) {
    }

    public boolean isNew() {
        return false;
    }

    public boolean isDetail() {
        return false;
    }

    public Map getRowDimGroup() {
        return null;
    }
}
