// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

import java.util.List;
import java.util.Map;

public class CreateCommonFieldUtil {

    public static List<Map<String, String>> getMembList(String memberModel) {
        return null;
    }
}
