package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDynamicMemberEntity {

    public ExcelDynamicMemberEntity() {
    }

    public void setId(Long longValue) {
    }

    public void setName(Object object) {
    }

    public void setNumber(Object object) {
    }

    public void setMemberScope(int value) {
    }

    public void setDynamic(boolean flag) {
    }

    public void setDimensionNumber(String number) {
    }
}
