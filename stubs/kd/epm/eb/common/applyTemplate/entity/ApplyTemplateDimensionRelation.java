// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplyTemplateDimensionRelation {

    public Map<Long, Map<String, Set<Long>>> getRelationIdMapSourceIdjoinMapTargetIds() {
        return null;
    }

    public Map<Long, List<String>> getRelationIdMapsourceDimNumbersMap() {
        return null;
    }
}
