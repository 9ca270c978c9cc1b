package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

public class DataModelExportParam {

    public DataModelExportParam() {
    }

    public Map<String, Set<Long>> getFilterMaps() {
        return null;
    }

    public Long getModelid() {
        return null;
    }

    public void setFilterMaps(Map redimFilterMap) {
    }

    public String getModelNumber() {
        return null;
    }

    public boolean isBreakOutput() {
        return false;
    }

    public boolean isUseEncry() {
        return false;
    }

    public boolean isCheckDataValiad() {
        return false;
    }

    public OutputTypeEnum getExportType() {
        return null;
    }

    public boolean isUseMultiThread() {
        return false;
    }

    public ModelParam getModelParam() {
        return null;
    }

    public MainSubLoadModelJsonParam getMainSubExportParam() {
        return null;
    }

    public void setModelid(Object id) {
    }

    public void setModelNumber(Object number) {
    }

    public void setCheckDataValiad(boolean flag) {
    }

    public void setExportType(Object transType) {
    }

    public void setModelParam(ModelParam modelParam) {
    }
}
