// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.params;

public class ParamServiceHelper {

    public static String queryParam(String key, String appId) {
        return null;
    }
}
