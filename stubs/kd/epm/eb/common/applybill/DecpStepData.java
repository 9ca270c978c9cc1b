// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;

public class DecpStepData {

    public DecpStepData(Object name, Object number) {
    }

    public DecpStepData() {
    }

    public List<DecpRowData> getRowDataList() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void setName(String tabName) {
    }
}
