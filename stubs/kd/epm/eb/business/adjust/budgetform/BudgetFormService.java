// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.adjust.budgetform;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskReq;

public class BudgetFormService {

    public List<AssignSchemaTaskDto> getAssignSchemaTask(SchemaTaskReq schemaTaskReq) {
        return null;
    }

    public Set<Long> getAssignTemplateIds(Long sourceId, Long modelId) {
        return null;
    }

    public Set<Long> getAssignOrgIds(Long sourceId, Long modelId, Long bizModelId, Long orgViewId, Long templateId) {
        return null;
    }

    public Set<Long> getAssignProcessIds(Map idMap, Long entityId, Long templateId) {
        return null;
    }
}
