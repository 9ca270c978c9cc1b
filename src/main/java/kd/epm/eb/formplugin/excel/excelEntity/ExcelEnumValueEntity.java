package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelEnumValueEntity {

    public ExcelEnumValueEntity() {
    }

    public void setId(Object longValue) {
    }

    public void setDimensionId(Object longValue) {
    }

    public void setName(Object string) {
    }

    public void setValue(Object string) {
    }
}
