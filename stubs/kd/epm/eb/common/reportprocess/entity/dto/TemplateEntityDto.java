// Stand-in, not the real class: only what this project calls; keeps the template, organisation, its range, the record and
// the organisation members taken out.
package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.Set;

public class TemplateEntityDto {

    private Long templateId;
    private Long entityId;
    private Integer entityRange;
    private Long recordId;
    private Set<Long> deleteEntity;

    public TemplateEntityDto() {
    }

    public TemplateEntityDto(long templateId, long orgId, int orgrange) {
        this.templateId = templateId;
        this.entityId = orgId;
        this.entityRange = orgrange;
    }

    public TemplateEntityDto(Long templateId, Long orgId, Object orgRange) {
        this.templateId = templateId;
        this.entityId = orgId;
        this.entityRange = orgRange == null ? null : Integer.valueOf(String.valueOf(orgRange));
    }

    public TemplateEntityDto(Long _templateId, Long _orgId) {
        this.templateId = _templateId;
        this.entityId = _orgId;
    }

    public TemplateEntityDto(long templateId, Long _entity) {
        this.templateId = templateId;
        this.entityId = _entity;
    }

    public void setDeleteEntity(Object deleteEntityIds) { // a set, or the JSON array of a page cache's copy
        deleteEntity = deleteEntityIds == null ? null : new java.util.HashSet<>();
        if (deleteEntityIds != null) {
            ((java.util.Collection<?>) deleteEntityIds).forEach(id -> deleteEntity.add(Long.valueOf(String.valueOf(id))));
        }
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setEntityRange(Integer entityRange) {
        this.entityRange = entityRange;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Integer getEntityRange() {
        return entityRange;
    }

    public void setRecordId(Object id) {
        recordId = id == null ? null : Long.valueOf(String.valueOf(id));
    }

    public Long getRecordId() {
        return recordId;
    }

    public Set<Long> getDeleteEntity() {
        return deleteEntity;
    }
}
