// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.functions;

import kd.epm.eb.common.analysereport.constants.FunctionEnum;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;

public class Function {

    public void setStepData(ShowLayout stepData) {
    }

    public void setModelId(Long modelId) {
    }

    public Function getStepDataContainer() {
        return null;
    }

    public kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData getStepData(Object object) {
        return null;
    }

    public Long getBusModelId() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public static Function getInstance(FunctionEnum functionType) {
        return null;
    }

    public void setBusModelId(Long busModelId) {
    }

    public void setStepData(String stepDataStr) {
    }

    public void setNumber(String string) {
    }

    public String getStepDataStr() {
        return null;
    }

    public void setStepData(FunctionStepData functionStepData) {
    }

    public void removeStepData(Object object) {
    }

    public FunctionEnum getFunctionType() {
        return null;
    }

    public java.util.Map<String, kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData> getStepData() {
        return null;
    }
}
