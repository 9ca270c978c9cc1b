package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelBizModelEntity {

    public ExcelBizModelEntity() {
    }

    public void setId(Object longValue) {
    }

    public void setName(Object string) {
    }

    public void setNumber(Object string) {
    }

    public void setBizScopeId(Object longValue) {
    }

    public void setBizScopeName(Object string) {
    }

    public void setBizScopeNumber(Object string) {
    }

    public String getDimensionNumber() {
        return null;
    }

    public void setDimensionId(Object value) {
    }

    public void setDimensionName(Object string) {
    }

    public void setDimensionNumber(Object string) {
    }

    public void setDimensionShortNumber(Object string) {
    }
}
