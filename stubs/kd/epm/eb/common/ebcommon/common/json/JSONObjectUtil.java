// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.json;

public class JSONObjectUtil {

    public static com.alibaba.fastjson.JSONObject parseObjectOrder(String json) {
        return null;
    }
}
