// Stand-in, not the real class: only what this project calls, with plain defaults; a result that restricts no template
// (what the permission stand-in gives): the user has all permissions.
package kd.epm.eb.common.templateperm;

import java.util.Map;
import java.util.Set;

public class TemplateUserQueryResult {

    public boolean isHasAllPerm() {
        return true;
    }

    public Map<Long, Set<Long>> getTemplateEntityMap() {
        return null;
    }
}
