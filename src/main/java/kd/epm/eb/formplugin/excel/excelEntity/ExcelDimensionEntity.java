package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDimensionEntity {

    public ExcelDimensionEntity() {
    }

    public void setId(Object longValue) {
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setShortNumber(Object string) {
    }

    public void setDseq(Object integer) {
    }

    public void setModifyTime(Object date) {
    }
}
