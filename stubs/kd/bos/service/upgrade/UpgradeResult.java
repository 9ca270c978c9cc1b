// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.service.upgrade;

public class UpgradeResult {

    public UpgradeResult() {
    }

    public void setSuccess(boolean success) {
    }

    public void setLog(String message) {
    }

    public boolean isSuccess() {
        return false;
    }

    public void setErrorInfo(Object errorInfo) {
    }

    public String getErrorInfo() {
        return null;
    }
}
