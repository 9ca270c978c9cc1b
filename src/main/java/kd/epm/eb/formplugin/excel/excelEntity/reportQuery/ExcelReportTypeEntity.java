/*
 * Holds one catalog entry of report types: its id, number, name, parent id and sequence. All
 * fields are typed Object and stored exactly as each setter receives them, so a reader gets back
 * the caller's original objects.
 */
package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

public class ExcelReportTypeEntity {

    private Object catalogId;

    private Object catalogNumber;

    private Object catalogName;

    private Object catalogParentId;

    private Object sequence;

    public ExcelReportTypeEntity() {
    }

    public void setCatalogId(Object longValue) {
        this.catalogId = longValue;
    }

    public void setCatalogNumber(Object string) {
        this.catalogNumber = string;
    }

    public void setCatalogName(Object string) {
        this.catalogName = string;
    }

    public void setCatalogParentId(Object value) {
        this.catalogParentId = value;
    }

    public void setSequence(Object value) {
        this.sequence = value;
    }
}
