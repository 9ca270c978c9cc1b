/*
 * Holds one scheme's fields for the Excel add-in: its model, id, number, name, modify time, org
 * view, business range and a taskReport int. Every setter stores its argument as given, with no
 * conversion or check.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelRptSchemeEntity {

    private Long modelId;

    private Object id;

    private Object number;

    private Object name;

    private Object modifyTime;

    private Object orgviewId;

    private Object bizRangeId;

    /**
     * A primitive int, so it reads 0 until setTaskReport is called.
     */
    private int taskReport;

    public ExcelRptSchemeEntity() {
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setId(Object longValue) {
        this.id = longValue;
    }

    public void setNumber(Object string) {
        this.number = string;
    }

    public void setName(Object string) {
        this.name = string;
    }

    public void setModifyTime(Object date) {
        this.modifyTime = date;
    }

    public void setOrgviewId(Object longValue) {
        this.orgviewId = longValue;
    }

    public void setBizRangeId(Object longValue) {
        this.bizRangeId = longValue;
    }

    public void setTaskReport(int value) {
        this.taskReport = value;
    }
}
