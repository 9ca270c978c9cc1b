// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.framework.gray;

import java.util.Map;

public class GrayStrategy {

    public static Map<String, String> getUserAppGroup(String assignPermUserId, String accountId) {
        return null;
    }

    public static String getAppGroup(String curAppNum) {
        return null;
    }
}
