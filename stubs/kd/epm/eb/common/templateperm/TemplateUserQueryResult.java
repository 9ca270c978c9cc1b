// Stand-in, not the real class: only what this project calls; keeps whether the user has all template rights and, where not,
// the templates the user holds with their organisations (0: all), as the permission stand-in gives them.
package kd.epm.eb.common.templateperm;

import java.util.Map;
import java.util.Set;

public class TemplateUserQueryResult {

    private final boolean hasAllPerm;
    private final Map<Long, Set<Long>> templateEntityMap;

    public TemplateUserQueryResult(boolean hasAllPerm, Map<Long, Set<Long>> templateEntityMap) {
        this.hasAllPerm = hasAllPerm;
        this.templateEntityMap = templateEntityMap;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public Map<Long, Set<Long>> getTemplateEntityMap() {
        return templateEntityMap;
    }
}
