// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

public class BgControlProcessUtils {

    public static java.util.List<String> getOperations(String runoperation) {
        return null;
    }
}
