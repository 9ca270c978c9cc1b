// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.formula;

import java.util.List;

public class FormulaCheckResult {

    public FormulaCheckResult() {
    }

    public boolean getSuccess() {
        return false;
    }

    public Object getErrMessage() {
        return null;
    }

    public List<Long> getRelateDimGroups() {
        return null;
    }

    public void setSuccess(boolean success) {
    }

    public void setErrMessage(String message) {
    }
}
