// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getTemplateIdsBySort and getTemplateSortMap give the given template ids in the order of the scheme's template rows
// (eb_templateorg records by recordseq, then the rows of t_eb_templateorg by fseq; a scheme assignment's: its scheme's),
// the others after them in the given order.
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

    public void deleteTemplateSortByRelation(HashSet ids) {
    }

    public Map<Long, Integer> getTemplateSortMap(Long schemeAssignId, Set templateIdSet) {
        Map<Long, Integer> sort = new java.util.HashMap<>();
        getTemplateIdsBySort(schemeAssignId, templateIdSet).forEach(id -> sort.put(id, sort.size()));
        return sort;
    }

    public boolean schemeHasAssignBudgetTemplate(Long schemeId) {
        return false;
    }

    public void copyTemplateSort(Long key, Object value) {
    }

    public List<Long> getTemplateIdsBySort(Long currentSchemeAssignId, Set filterTemplateIds) {
        kd.bos.dataentity.entity.DynamicObject assign = currentSchemeAssignId == null ? null : kd.bos.runner.Store.byId("eb_schemeassign", currentSchemeAssignId);
        return getTemplateIdsBySort(assign == null ? 0L : assign.getLong("scheme"), filterTemplateIds);
    }

    public Object getTemplateSortListTableValueSetter(Long schemeId, boolean reset) {
        return null;
    }

    public void saveTemplateSort(Long modelId, Long schemeId, DynamicObjectCollection entryEntity) {
    }

    public void sortTemplateForExport(List currentEntityAllReportProcess, Set exportByOrgTemplateIdSet, Long reportProcessId) {
    }

    public List<Long> getTemplateIdsBySort(long schemeId, Set templateIdSet) {
        Set<Long> given = new java.util.LinkedHashSet<>();
        if (templateIdSet != null) {
            templateIdSet.forEach(id -> given.add(kd.epm.eb.common.utils.IDUtils.toLong(id)));
        }
        Set<Long> sorted = new java.util.LinkedHashSet<>();
        kd.bos.runner.Store.find("eb_templateorg", new kd.bos.orm.query.QFilter("scheme", "=", schemeId), "recordseq", 0)
                .forEach(row -> sorted.add(row.getLong("template")));
        kd.bos.db.DB.query(null, "select ftemplateid from t_eb_templateorg where fschemeid = ? order by fseq, fid", new Object[] {schemeId}, rs -> {
            while (rs.next()) {
                sorted.add(rs.getLong(1));
            }
            return null;
        });
        sorted.retainAll(given);
        sorted.addAll(given);
        return new java.util.ArrayList<>(sorted);
    }
}
