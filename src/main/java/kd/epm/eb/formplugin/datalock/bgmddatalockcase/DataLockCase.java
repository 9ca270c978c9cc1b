/*
 * Describes a data lock case: its id and name, the model, business model and entity view ids, and
 * id lists for periods, versions, data types and audit trails. No value is checked. The setters
 * store the list passed in, not a copy, so later changes by the caller show through the getters.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.List;

public class DataLockCase {

    private Long id;

    private String name;

    /**
     * All four lists start empty, so their getters return an empty list rather than null unless a
     * setter stores null.
     */
    private List<Long> periods = new java.util.ArrayList<>();

    private List<Long> versions = new java.util.ArrayList<>();

    private List<Long> datatypes = new java.util.ArrayList<>();

    private List<Long> audittrails = new java.util.ArrayList<>();

    /**
     * The single ids are boxed and stay null until set, unlike the lists.
     */
    private Long modelId;

    private Long bizModelId;

    private Long entityViewId;

    public DataLockCase() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Long> getPeriods() {
        return periods;
    }

    public List<Long> getVersions() {
        return versions;
    }

    public List<Long> getDatatypes() {
        return datatypes;
    }

    public List<Long> getAudittrails() {
        return audittrails;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setId(Long caseId) {
        this.id = caseId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public void setPeriods(List<Long> periods) {
        this.periods = periods;
    }

    public void setVersions(List<Long> versions) {
        this.versions = versions;
    }

    public void setDatatypes(List<Long> datatypes) {
        this.datatypes = datatypes;
    }

    public void setAudittrails(List<Long> audittrails) {
        this.audittrails = audittrails;
    }
}
