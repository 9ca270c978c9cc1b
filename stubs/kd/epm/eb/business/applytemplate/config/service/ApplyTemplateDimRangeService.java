// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; a template has no business range.
package kd.epm.eb.business.applytemplate.config.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;

public class ApplyTemplateDimRangeService {

    public static ApplyTemplateDimRangeService getInstance() {
        return new ApplyTemplateDimRangeService();
    }

    public boolean isHasDimRangeRecords(String tableName) {
        return false;
    }

    public List<Map<String, Object>> getDimRangeRecords(Long templateId, Object object) {
        return null;
    }

    public void saveDimRange(DynamicObjectCollection entity, ApplyTemplateTableCfgEntity tableCfgEntity) {
    }

    public String getTemplateIdAndDimStr(String templateId, String dimStr) {
        return null;
    }

    public List<ApplyTemplateBizRange> compareMemberId(List dimRange, String currentDimNumber, long currentDimMemberId) {
        return null;
    }

    public List<ApplyTemplateBizRange> getApplytemplateDimRange(Long templateId, Long dataSetId, Long id) {
        return new java.util.ArrayList<>(); // no business range set for the template
    }

    public List<ApplyTemplateBizRange> compareMemberId(List bizRanges, String dimNumber, Long memberId) {
        return null;
    }

    public void saveDimRange(List dimRangeRecords, ApplyTemplateTableCfgEntity copyTableCfg) {
    }
}
