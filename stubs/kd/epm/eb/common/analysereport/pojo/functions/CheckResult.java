// Stand-in, not the real class: only what this project calls; it keeps the first error a step's check adds.
package kd.epm.eb.common.analysereport.pojo.functions;

public class CheckResult {

    private String errorInfo;

    public CheckResult() {
    }

    public void addErrorInfo(String errorInfo) {
        if (this.errorInfo == null) {
            this.errorInfo = errorInfo;
        }
    }

    public boolean hasError() {
        return errorInfo != null;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
