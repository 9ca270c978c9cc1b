// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.templateperm;

import java.util.Map;
import java.util.Set;

public class TemplateUserQueryResult {

    public boolean isHasAllPerm() {
        return false;
    }

    public Map<Long, Set<Long>> getTemplateEntityMap() {
        return null;
    }
}
