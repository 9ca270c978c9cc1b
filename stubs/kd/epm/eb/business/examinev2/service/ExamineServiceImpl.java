// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// listExamineFromLocalCache gives the model's examine rules.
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

    public java.util.Set<String> listExamineVarInfos(Long modelId, Set templateIds) {
        return null;
    }

    public Map<String, String> getExamineSignColor(Set examineNumbers, Long modelId) {
        return null;
    }

    public Map<String, Set<String>> getExamineVarMap(Long modelId, Object object) {
        return null;
    }

    public void copyExamine(Set ids, Long modelId) {
    }

    public Set<ExamineGroup> listExamineGroupByIds(Long modelId, Set ids) {
        return null;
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
        return null;
    }

    public boolean existDimMemberScope(Long id) {
        return false;
    }

    public boolean isLeaf(Long longValue) {
        return false;
    }

    public Set<String> getHasMemberScopeDim(Set groupIds) {
        return null;
    }

    public List<ExamineDto> listExamineFromDB(Long modelId, String string, Set longIds) {
        return null;
    }

    public void clearExamineGroupCache(Long modelId) {
    }



    public Map<Long, Set<Long>> getExamineDisTemplate(Set examineIdSet, String string) {
        return null;
    }
}
