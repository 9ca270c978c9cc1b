/*
 * Holds three sets of names (models, business models and datasets) that a DataModelExportParam
 * carries for an export.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.Set;

public class ModelParam implements java.io.Serializable {

    /**
     * Each set starts empty, so a name added twice is kept once. The setters store the caller's
     * set itself, null included.
     */
    private Set<String> models = new java.util.HashSet<>();

    private Set<String> bizmodels = new java.util.HashSet<>();

    private Set<String> datasets = new java.util.HashSet<>();

    public ModelParam() {
    }

    public Set<String> getModels() {
        return models;
    }

    public Set<String> getBizmodels() {
        return bizmodels;
    }

    public Set<String> getDatasets() {
        return datasets;
    }

    public void setModels(Set<String> set) {
        this.models = set;
    }

    public void setBizmodels(Set<String> set) {
        this.bizmodels = set;
    }

    public void setDatasets(Set<String> set) {
        this.datasets = set;
    }
}
