package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDimPropertyEntity {

    public ExcelDimPropertyEntity() {
    }

    public void setId(Object longValue) {
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setParentId(long value) {
    }

    public void setLevel(int value) {
    }

    public void setLongNumber(Object string) {
    }

    public void setDseq(Object longValue) {
    }
}
