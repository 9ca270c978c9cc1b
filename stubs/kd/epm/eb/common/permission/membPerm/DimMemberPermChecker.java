// Stand-in, not the real class: only what this project calls, with plain defaults; a checker of the dimensions given (see check).
package kd.epm.eb.common.permission.membPerm;

import java.util.Map;

public class DimMemberPermChecker {

    /** The dimensions under permission control that this checker checks. */
    private final java.util.Collection<?> dims;

    public DimMemberPermChecker() {
        this(java.util.Collections.emptyList());
    }

    public DimMemberPermChecker(java.util.Collection<?> dims) {
        this.dims = dims == null ? java.util.Collections.emptyList() : dims;
    }

    /** A member group passes when none of its dimensions is under control (member permission records are not stood in). */
    public boolean check(Map memberItemMap) {
        return ((Map<?, ?>) memberItemMap).keySet().stream().noneMatch(dims::contains);
    }

    public boolean hasAllPerm() {
        return false;
    }
}
