package kd.epm.eb.formplugin.reportscheme.dto;

import java.util.Set;

public class ReportPreparationListLocal {

    public ReportPreparationListLocal() {
    }

    public Set<Long> getTemplateIdSet() {
        return null;
    }

    public void setEntityIdSet(Set entityIdFromApprove) {
    }

    public void setTemplateIdSet(Set templateIdFromApprove) {
    }

    public Set<Long> getEntityIdSet() {
        return null;
    }
}
