package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataModelImportResult {

    public DataModelImportResult() {
    }

    public Set<Object> getTipInfos() {
        return null;
    }

    public void setTipInfos(Object tipInfosMust) {
    }

    public Object getTipInfosMust() {
        return null;
    }

    public boolean isHasErrorData() {
        return false;
    }

    public void setHasErrorData(boolean flag) {
    }

    public void setOutFileUrl(String url) {
    }

    public String getOutFileUrl() {
        return null;
    }

    public Map<String, List<Object[]>> getSqlValues() {
        return null;
    }

    public Map<String, Integer> getAddMap() {
        return null;
    }

    public Map<String, Integer> getUpdateMap() {
        return null;
    }

    public Map getMainSubModelUpdateMap() {
        return null;
    }

    public boolean isCreateSuc() {
        return false;
    }

    public Map<String, Map<String, List<Object>>> getTipInfoMap() {
        return null;
    }
}
