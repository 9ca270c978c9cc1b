// Stand-in, not the real class: only what this project calls; the steps of a split scheme in their order.
package kd.epm.eb.common.applybill;

import java.util.List;

public class DecpStepManager implements java.io.Serializable {

    private List<DecpStepData> stepDataList = new java.util.ArrayList<>();

    public DecpStepManager() {
    }

    public List<DecpStepData> getStepDataList() {
        return stepDataList;
    }

    public void setStepDataList(List<DecpStepData> stepDataList) {
        this.stepDataList = stepDataList;
    }

    public DecpStepData getStepDataByIndex(int value) {
        return value >= 0 && value < stepDataList.size() ? stepDataList.get(value) : null;
    }

    public void addStepData(DecpStepData stepData) {
        stepDataList.add(stepData);
    }

    public int size() {
        return stepDataList.size();
    }

    public DecpStepData getStepDataByNumber(String tabKey) {
        return stepDataList.stream().filter(s -> tabKey != null && tabKey.equals(s.getNumber())).findFirst().orElse(null);
    }

    public java.util.List<String> getStepKeys() {
        List<String> keys = new java.util.ArrayList<>();
        stepDataList.forEach(s -> keys.add(s.getNumber()));
        return keys;
    }

    public void delStepData(String stepKey) {
        stepDataList.removeIf(s -> stepKey != null && stepKey.equals(s.getNumber()));
    }

    public int getStepIndex(Object stepNumber) {
        return getStepKeys().indexOf(String.valueOf(stepNumber));
    }
}
