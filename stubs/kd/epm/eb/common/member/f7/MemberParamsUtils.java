// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.member.f7;

import java.util.List;

public class MemberParamsUtils {

    public static boolean isPeriodUserDefine(long modelId) {
        return false;
    }

    public static List<String> getLongNameNumDisplayParamsByCache(Long modelId) {
        return null;
    }

    public static boolean isPeriodUserDefine(Long modelId) {
        return false;
    }

    public static void clearF7ParamsByCache(Long modelId) {
    }

    public static void clearLongNameNumDisplayParamsByCache(Long modelId) {
    }
}
