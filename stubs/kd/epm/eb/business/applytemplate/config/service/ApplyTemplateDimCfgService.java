// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance,
// getStatisticsDimCfg no statistics dimension, getDimCfgListByTemplateId no dimension setting.
package kd.epm.eb.business.applytemplate.config.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDataInitCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;

public class ApplyTemplateDimCfgService {

    public static ApplyTemplateDimCfgService getInstance() {
        return new ApplyTemplateDimCfgService();
    }

    public ApplyTemplateDataInitCfgEntity getApplyTemplateDataInitCfgEntity(Long templateId) {
        return null;
    }

    public void delete(Long templateId, DimUseTypeEnum dimUseTypeEnum) {
    }

    public void save(List statisticsDims) {
    }

    public void createDimCfgEntityList(List businessPlanDims, Object id) {
    }

    public void saveDataInitCfg(Long templateId, ApplyTemplateDataInitCfgEntity cfgEntity) {
    }

    public List<ApplyTemplateDimCfgEntity> getDimCfgListByTemplateId(Long templateId) {
        return new java.util.ArrayList<>(); // no template keeps dimension settings here
    }

    public Set<String> getStatisticsDimCfg(long templateId) {
        return null;
    }

    public Set<String> getStatisticsDimCfg(Long tempId) {
        return new java.util.HashSet<>(); // no template keeps statistics dimensions here
    }

    public Map<Long, List<String>> getStatisticsDimCfg(List templateIds) {
        // no statistics dimension is set for a template
        Map<Long, List<String>> map = new java.util.HashMap<>();
        templateIds.forEach(id -> map.put((Long) id, new java.util.ArrayList<>()));
        return map;
    }

    public List<ApplyTemplateDimCfgEntity> getDimCfgListByTemplateId(long templateID) {
        return getDimCfgListByTemplateId(Long.valueOf(templateID));
    }

    public ApplyTemplateDataInitCfgEntity getApplyTemplateDataInitCfgEntity(long templateID) {
        return null;
    }

    public void deletes(Set collect) {
    }

    public void updateDataInitCfg(Long templateId) {
    }
}
