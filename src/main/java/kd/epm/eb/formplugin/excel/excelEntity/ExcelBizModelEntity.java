package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelBizModelEntity {

    private Object id;

    private Object name;

    private Object number;

    private Object bizScopeId;

    private Object bizScopeName;

    private Object bizScopeNumber;

    private Object dimensionId;

    private Object dimensionName;

    private String dimensionNumber;

    private Object dimensionShortNumber;

    public ExcelBizModelEntity() {
    }

    public void setId(Object longValue) {
        this.id = longValue;
    }

    public void setName(Object string) {
        this.name = string;
    }

    public void setNumber(Object string) {
        this.number = string;
    }

    public void setBizScopeId(Object longValue) {
        this.bizScopeId = longValue;
    }

    public void setBizScopeName(Object string) {
        this.bizScopeName = string;
    }

    public void setBizScopeNumber(Object string) {
        this.bizScopeNumber = string;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionId(Object value) {
        this.dimensionId = value;
    }

    public void setDimensionName(Object string) {
        this.dimensionName = string;
    }

    public void setDimensionNumber(String string) {
        this.dimensionNumber = string;
    }

    public void setDimensionShortNumber(Object string) {
        this.dimensionShortNumber = string;
    }
}
