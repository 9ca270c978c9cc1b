// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;

public class DecpStepManager {

    public DecpStepManager() {
    }

    public List<DecpStepData> getStepDataList() {
        return null;
    }

    public DecpStepData getStepDataByIndex(int value) {
        return null;
    }

    public void addStepData(DecpStepData stepData) {
    }

    public int size() {
        return 0;
    }

    public DecpStepData getStepDataByNumber(String tabKey) {
        return null;
    }

    public java.util.List<String> getStepKeys() {
        return null;
    }

    public void delStepData(String stepKey) {
    }

    public int getStepIndex(Object stepNumber) {
        return 0;
    }
}
