// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission;

import java.util.Set;

public interface IMemberPermCache {

    default Set<String> getNopermMems(Object number, Long viewId) {
        return null;
    }

    default boolean hasWritePerm(String dimNum, String memberNum, Long viewId) {
        return false;
    }

    default Set<String> getNopermMems(Object number, long value) {
        return null;
    }

    default Set<String> getWritePermMems(Object number, long value) {
        return null;
    }

    default boolean isNoperm(Object number, Object dataTypeNum, Object value) {
        return false;
    }
}
