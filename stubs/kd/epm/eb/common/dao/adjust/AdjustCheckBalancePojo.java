// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.adjust;

public class AdjustCheckBalancePojo {

    public Integer getEntitySeq() {
        return null;
    }

    public String getEntityNumber() {
        return null;
    }

    public String getAccountNumber() {
        return null;
    }

    public String getCustomDimsLongNumber() {
        return null;
    }

    public String getMetricNumber() {
        return null;
    }

    public String getPeriodNumber() {
        return null;
    }

    public Object getEntityName() {
        return null;
    }

    public Object getAccountName() {
        return null;
    }

    public Object getCustomDimsName() {
        return null;
    }

    public Object getMetricName() {
        return null;
    }

    public Object getControlType() {
        return null;
    }

    public CharSequence getGroupName() {
        return null;
    }

    public Object getBeyondFlag() {
        return null;
    }

    public Object getPeriod() {
        return null;
    }

    public Object getAdjustCheckBudget() {
        return null;
    }

    public Object getAdjustCheckOccupation() {
        return null;
    }

    public Object getExecute() {
        return null;
    }

    public Object getAdjustCheckBalance() {
        return null;
    }

    public boolean getEbByModel() {
        return false;
    }
}
