// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission;

public class MemberPermCacheServiceHelper {

    public static IMemberPermCache build(Long moreModelId, String[] strings) {
        return null;
    }

    public static IMemberPermCache build(Object object, Object modelId, Object busModelId, Object object2) {
        return null;
    }
}
