// Stand-in, not the real class: only what this project calls; getInstance creates the function class of the type's full
// name; a function keeps its type, model, business model, number and its steps' data by step name (its own container),
// whose text (getStepDataStr, read back by setStepData(String)) is the steps' data serialized to Base64.
package kd.epm.eb.common.analysereport.pojo.functions;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.analysereport.constants.FunctionEnum;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;

public class Function {

    private FunctionEnum functionType;
    private Long modelId;
    private Long busModelId;
    private String number;
    private LinkedHashMap<String, FunctionStepData> stepData = new LinkedHashMap<>();

    public void setStepData(ShowLayout stepData) {
        setStepData((FunctionStepData) stepData);
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Function getStepDataContainer() {
        return this;
    }

    public kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData getStepData(Object stepKey) {
        return stepData.get(String.valueOf(stepKey));
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public static Function getInstance(FunctionEnum functionType) {
        try {
            Function function = (Function) Class.forName(functionType.getFullName()).getDeclaredConstructor().newInstance();
            function.functionType = functionType;
            return function;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public void setStepData(String stepDataStr) {
        stepData = SerializationUtils.deSerializeFromBase64(stepDataStr);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStepDataStr() {
        return SerializationUtils.serializeToBase64(stepData);
    }

    public void setStepData(FunctionStepData functionStepData) {
        stepData.put(functionStepData.getStepType().name(), functionStepData);
    }

    public void removeStepData(Object stepKey) {
        stepData.remove(String.valueOf(stepKey));
    }

    public FunctionEnum getFunctionType() {
        return functionType;
    }

    public java.util.Map<String, kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData> getStepData() {
        return stepData;
    }
}
