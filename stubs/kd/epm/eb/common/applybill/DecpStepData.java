// Stand-in, not the real class: only what this project calls; a split step (name, number) with its rows; keeps what is set.
package kd.epm.eb.common.applybill;

import java.util.List;

public class DecpStepData implements java.io.Serializable {

    private String name;

    private String number;

    private List<DecpRowData> rowDataList = new java.util.ArrayList<>();

    public DecpStepData(Object name, Object number) {
        this.name = (String) name;
        this.number = (String) number;
    }

    public DecpStepData() {
    }

    public List<DecpRowData> getRowDataList() {
        return rowDataList;
    }

    public void setRowDataList(List<DecpRowData> rowDataList) {
        this.rowDataList = rowDataList;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String tabName) {
        this.name = tabName;
    }
}
