// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.license.api;

public class LicenseCheckResult {

    public LicenseCheckResult() {
    }

    public LicenseCheckResult(boolean flag, String string) {
    }

    public boolean getHasLicense() {
        return false;
    }

    public Object getMsg() {
        return null;
    }

    public Object getCancelFormShowParameter() {
        return null;
    }
}
