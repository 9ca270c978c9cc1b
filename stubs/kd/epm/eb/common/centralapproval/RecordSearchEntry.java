// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.applybill.AdjustShowTypeEnum;

public class RecordSearchEntry {

    public AdjustShowTypeEnum getType() {
        return null;
    }

    public String getBillNo() {
        return null;
    }

    public Long getModel() {
        return null;
    }

    public Long getTemplate() {
        return null;
    }

    public Object getReportSchemeId() {
        return null;
    }

    public Object getYearId() {
        return null;
    }

    public Object getVersionId() {
        return null;
    }

    public Object getDataTypeId() {
        return null;
    }

    public Object getDataSetId() {
        return null;
    }
}
