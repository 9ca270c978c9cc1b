package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

public class ExcelReportTypeEntity {

    public ExcelReportTypeEntity() {
    }

    public void setCatalogId(Object longValue) {
    }

    public void setCatalogNumber(Object string) {
    }

    public void setCatalogName(Object string) {
    }

    public void setCatalogParentId(Object value) {
    }

    public void setSequence(Object value) {
    }
}
