// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.functions;

public class CheckResult {

    public CheckResult() {
    }

    public boolean hasError() {
        return false;
    }

    public String getErrorInfo() {
        return null;
    }
}
