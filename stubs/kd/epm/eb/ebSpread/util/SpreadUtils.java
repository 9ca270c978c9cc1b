// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebSpread.util;

public class SpreadUtils {

    public static void SetLicenseKey(boolean flag) {
    }

    public static byte[] transZippedJson2Excel(String string) {
        return null;
    }

    public static byte[] transJson2Excel(String data) {
        return null;
    }
}
