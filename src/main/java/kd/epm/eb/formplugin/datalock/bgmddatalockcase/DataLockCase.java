package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.List;

public class DataLockCase {

    public DataLockCase() {
    }

    public Object getId() {
        return null;
    }

    public CharSequence getName() {
        return null;
    }

    public List<Long> getPeriods() {
        return null;
    }

    public List<Long> getVersions() {
        return null;
    }

    public List<Long> getDatatypes() {
        return null;
    }

    public List<Long> getAudittrails() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public Object getBizModelId() {
        return null;
    }

    public Object getEntityViewId() {
        return null;
    }

    public void setId(Object caseId) {
    }

    public void setName(String string) {
    }

    public void setModelId(Long modelId) {
    }

    public void setBizModelId(Long bizModelId) {
    }

    public void setEntityViewId(Long entityViewId) {
    }

    public void setPeriods(List periods) {
    }

    public void setVersions(List versions) {
    }

    public void setDatatypes(List datatypes) {
    }

    public void setAudittrails(List audittrails) {
    }
}
