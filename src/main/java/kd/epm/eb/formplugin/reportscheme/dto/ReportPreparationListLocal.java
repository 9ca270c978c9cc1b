/*
 * Holds two sets of Long ids, for entities and for templates; the setters take raw Sets and store
 * the given reference, and both stay null until set.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.util.Set;

public class ReportPreparationListLocal {

    private Set<Long> entityIdSet;

    private Set<Long> templateIdSet;

    public ReportPreparationListLocal() {
    }

    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public void setEntityIdSet(Set entityIdFromApprove) {
        this.entityIdSet = entityIdFromApprove;
    }

    public void setTemplateIdSet(Set templateIdFromApprove) {
        this.templateIdSet = templateIdFromApprove;
    }

    public Set<Long> getEntityIdSet() {
        return entityIdSet;
    }
}
