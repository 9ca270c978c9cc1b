// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.reportscheme.service;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportSchemeTemplateSortService {

    public static ReportSchemeTemplateSortService getInstance() {
        return new ReportSchemeTemplateSortService();
    }

    public void deleteTemplateSortByRelation(HashSet hashSet) {
    }

    public Map<Long, Integer> getTemplateSortMap(Long schemeAssignId, Set templateIdSet) {
        return null;
    }

    public boolean schemeHasAssignBudgetTemplate(Long longValue) {
        return false;
    }

    public void copyTemplateSort(Long key, Object value) {
    }

    public List<Long> getTemplateIdsBySort(Long currentSchemeAssignId, Set filterTemplateIds) {
        return null;
    }

    public Object getTemplateSortListTableValueSetter(Long schemeId, boolean reset) {
        return null;
    }

    public void saveTemplateSort(Long modelId, Long schemeId, DynamicObjectCollection entryEntity) {
    }

    public void sortTemplateForExport(List currentEntityAllReportProcess, Set exportByOrgTemplateIdSet, Long reportProcessId) {
    }

    public List<Long> getTemplateIdsBySort(long schemeId, Set templateIdSet) {
        return null;
    }
}
