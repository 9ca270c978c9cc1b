// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// listExamineVarInfos the @-variables their formulas name; listExamineFromLocalCache gives the model's examine rules (its enabled ones as dtos), listExamineFromDB the model's
// examine records of the ids (each one's range its scope), listExamineGroupByIds the groups (eb_examinecategory) of the ids; no group has a member scope (existDimMemberScope false,
// getExamineGroupDimMemberScope / getHasMemberScopeDim empty).
package kd.epm.eb.business.examinev2.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.ExamineGroup;

public class ExamineServiceImpl {

    public static ExamineServiceImpl getInstance() {
        return new ExamineServiceImpl();
    }

    public void clearExamineGroupCache(long modelIdLong) {
    }

    /** The variables (@-numbers) that the formulas of the model's examine rules name. */
    public java.util.Set<String> listExamineVarInfos(Long modelId, Set templateIds) {
        java.util.Set<String> vars = new java.util.LinkedHashSet<>();
        for (ExamineDto examine : listExamineFromDB(modelId, null, null)) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("@[\\w.]+").matcher(examine.getFormulaStr() == null ? "" : examine.getFormulaStr().toString());
            while (m.find()) {
                vars.add(m.group());
            }
        }
        return vars;
    }

    public Map<String, String> getExamineSignColor(Set examineNumbers, Long modelId) {
        return null;
    }

    public Map<String, Set<String>> getExamineVarMap(Long modelId, Object templateIds) {
        return null;
    }

    public void copyExamine(Set ids, Long modelId) {
    }

    public Set<ExamineGroup> listExamineGroupByIds(Long modelId, Set ids) {
        Set<ExamineGroup> groups = new java.util.LinkedHashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject group : kd.bos.runner.Store.find("eb_examinecategory", new kd.bos.orm.query.QFilter("id", "in", ids), "id", 0)) {
            groups.add(new ExamineGroup(group.getLong("id"), group.getString("code"), group.getString("name"), group.get("businessmodel"), group.get("parent")));
        }
        return groups;
    }

    public void clearExamineCache(Long modelId) {
    }

    public ExamineLocalCacheResult listExamineFromLocalCache(Long modelId) {
        return new ExamineLocalCacheResult(modelId);
    }

    public Map<Long, String> getTemplateInfoMap(Long modelId) {
        return null;
    }

    public Map<Long, Map<String, String>> getExamineGroupDimMemberScope(Set ids) {
        return new java.util.HashMap<>();
    }

    public boolean existDimMemberScope(Long id) {
        return false;
    }

    public boolean isLeaf(Long nodeId) {
        return false;
    }

    public Set<String> getHasMemberScopeDim(Set groupIds) {
        return new java.util.HashSet<>();
    }

    public List<ExamineDto> listExamineFromDB(Long modelId, String string, Set longIds) {
        List<ExamineDto> examineDtos = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject examine : kd.bos.runner.Store.find("eb_examine", new kd.bos.orm.query.QFilter("model", "=", modelId), "id", 0)) {
            if (longIds == null || longIds.isEmpty() || longIds.contains(examine.getLong("id"))) {
                examineDtos.add(examineDto(examine));
            }
        }
        return examineDtos;
    }

    /** An examine record as its dto: id, number, formula (its text), its range (rangediminfo) as its member scope. */
    static ExamineDto examineDto(kd.bos.dataentity.entity.DynamicObject examine) {
        ExamineDto examineDto = new ExamineDto();
        examineDto.setId(examine.getLong("id"));
        examineDto.setNumber(examine.getString("number"));
        examineDto.setFormulaStr(examine.containsProperty("formula") && examine.getString("formula") != null ? examine.getString("formula") : "");
        examineDto.setScopes(kd.epm.eb.business.examinev2.ExamineUtils.parseDimRangeStrToMap(examine.containsProperty("rangediminfo") ? examine.getString("rangediminfo") : null, examine.getLong("model"), null));
        return examineDto;
    }

    public void clearExamineGroupCache(Long modelId) {
    }



    public Map<Long, Set<Long>> getExamineDisTemplate(Set examineIdSet, String tableName) {
        return null;
    }
}
