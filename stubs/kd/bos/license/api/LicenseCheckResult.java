// Stand-in, not the real class: a licence check's result (has licence or not, and a message).
package kd.bos.license.api;

public class LicenseCheckResult {

    private boolean hasLicense;
    private String msg;

    public LicenseCheckResult() {
    }

    public LicenseCheckResult(boolean flag, String string) {
        this.hasLicense = flag;
        this.msg = string;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }


    public Object getCancelFormShowParameter() {
        return null;
    }
}
