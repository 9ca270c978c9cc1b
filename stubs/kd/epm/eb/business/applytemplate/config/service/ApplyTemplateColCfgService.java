// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.applytemplate.config.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;

public class ApplyTemplateColCfgService {

    public static ApplyTemplateColCfgService getInstance() {
        return new ApplyTemplateColCfgService();
    }

    public void saveColCfg(List saveData, Long templateId) {
    }

    public List<ApplyTemplateColCfgEntity> getColCfgListByTemplateIdFromDB(Long templateId) {
        return null;
    }

    public Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> queryColCfgMapByTemplateId(Long tempId, FormTypeEnum formTypeEnum) {
        return null;
    }

    public Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> queryColAuditTrailAllCfgByTemplateId(Set templateIds, FormTypeEnum byBillType) {
        return null;
    }

    public List<ApplyTemplateColCfgEntity> getColCfgListByTemplateId(Long tempId) {
        return null;
    }

    public FormTypeEnum getFormTypeEnumByBillType(Object number) {
        return null;
    }

    public Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> queryColCfgMapByTemplateIds(List templateIds, FormTypeEnum formTypeEnumByBillType) {
        return null;
    }

    public void save(List copyColCfgList) {
    }

    public void deletes(Set collect) {
    }
}
