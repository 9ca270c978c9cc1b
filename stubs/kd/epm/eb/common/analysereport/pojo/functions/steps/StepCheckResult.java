// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.functions.steps;

public class StepCheckResult {

    public StepCheckResult() {
    }

    public void addErrorInfo(Object errorInfo) {
    }

    public boolean hasError() {
        return false;
    }

    public Object getErrorInfo() {
        return null;
    }
}
