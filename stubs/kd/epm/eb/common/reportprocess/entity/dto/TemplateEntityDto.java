// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.Set;

public class TemplateEntityDto {

    public TemplateEntityDto() {
    }

    public TemplateEntityDto(long templateId, long orgId, int orgrange) {
    }

    public TemplateEntityDto(Long templateId, Long orgId, Object object) {
    }

    public TemplateEntityDto(Long _templateId, Long _orgId) {
    }

    public TemplateEntityDto(long templateId, Long _entity) {
    }

    public void setDeleteEntity(Object object) {
    }

    public Long getTemplateId() {
        return null;
    }

    public Long getEntityId() {
        return null;
    }

    public Integer getEntityRange() {
        return null;
    }

    public void setRecordId(Object longValue) {
    }

    public Long getRecordId() {
        return null;
    }

    public Set<Long> getDeleteEntity() {
        return null;
    }
}
