package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.Set;

public class ModelParam {

    public ModelParam() {
    }

    public Set<String> getModels() {
        return null;
    }

    public Set<String> getBizmodels() {
        return null;
    }

    public Set<String> getDatasets() {
        return null;
    }

    public void setModels(Set set) {
    }

    public void setBizmodels(Set set) {
    }

    public void setDatasets(Set set) {
    }
}
