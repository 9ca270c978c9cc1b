package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDynamicMemberEntity {

    private Long id;

    private Object name;

    private Object number;

    private int memberScope;

    private boolean dynamic;

    private String dimensionNumber;

    public ExcelDynamicMemberEntity() {
    }

    public void setId(Long longValue) {
        this.id = longValue;
    }

    public void setName(Object object) {
        this.name = object;
    }

    public void setNumber(Object object) {
        this.number = object;
    }

    public void setMemberScope(int value) {
        this.memberScope = value;
    }

    public void setDynamic(boolean flag) {
        this.dynamic = flag;
    }

    public void setDimensionNumber(String number) {
        this.dimensionNumber = number;
    }
}
