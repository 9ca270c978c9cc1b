// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {

    public static String getEntityNumFromBlacklist(String appNumber) {
        return null;
    }
}
