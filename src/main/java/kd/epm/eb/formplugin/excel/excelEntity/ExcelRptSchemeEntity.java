package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelRptSchemeEntity {

    public ExcelRptSchemeEntity() {
    }

    public void setModelId(Long modelId) {
    }

    public void setId(Object longValue) {
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setModifyTime(Object date) {
    }

    public void setOrgviewId(Object longValue) {
    }

    public void setBizRangeId(Object longValue) {
    }

    public void setTaskReport(int value) {
    }
}
