// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.bizrule;

import java.util.List;
import java.util.Set;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleRelationService {

    public static RuleRelationService getInstance() {
        return new RuleRelationService();
    }

    public void reassignRuleToTemplateIds(Long modelId, Set templateIds, Long bizRangeId) {
    }

    public void updateOldData(Long modelIdLong, boolean flag) {
    }

    public void reassignRuleToTemplateByTasklist(Long modelId, long taskPackId, Long bizModelId) {
    }

    public void bindRuleToOneTemplate(TemplateTaskDto templateTaskDto, Long datasetId, boolean flag, Long modelId) {
    }

    public List<Long> listRuleByTemplateId(Long templateIdLong) {
        return null;
    }

    public List<Long> listRuleByApplyTemplateId(Set applyTemplateIds) {
        return null;
    }

    public Set<Long> listTemplateByTemplateId(Set templateIds) {
        return null;
    }

    public Set<Long> listApplyTemplateByTemplateId(Set templateIds) {
        return null;
    }

    public List<RuleDto> rebuildRightMember(List allRules, IModelCacheHelper modelCache) {
        return null;
    }

    public Set<Long> getRuleMatchedTemplateTaskDtoList(RuleDto ruleDto) {
        return null;
    }

    public void reassignRuleToTemplateByBizctrlrange(Object businessModelIdLong, Set ruleIdLongSet) {
    }

    public void reassignRuleToApplyTemplate(Object businessModelIdLong, Object modelIdLong) {
    }

    public void bindRuleToTemplate(Long tempId) {
    }

    public void asycBindRuleToTemplate(Long tempId) {
    }

    public void bindRuleToApplyTemplate(List templates, Long busModelId) {
    }

    public Object disableRules(Long bizCtrlRangeId, Set<Long> ruleIds) {
        return null;
    }
}
