/*
 * Collects a business model's id, name and number together with its scope and dimension for the
 * Excel add-in. Only the dimension number can be read back, through its getter.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelBizModelEntity {

    /**
     * Object fields keep whatever value the caller passes, with no conversion or check.
     */
    private Object id;

    private Object name;

    private Object number;

    private Object bizScopeId;

    private Object bizScopeName;

    private Object bizScopeNumber;

    private Object dimensionId;

    private Object dimensionName;

    /**
     * This is the only field typed as String and the only one with a getter, so callers can key or
     * group by the dimension number.
     */
    private String dimensionNumber;

    private Object dimensionShortNumber;

    public ExcelBizModelEntity() {
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public void setNumber(Object number) {
        this.number = number;
    }

    public void setBizScopeId(Object bizScopeId) {
        this.bizScopeId = bizScopeId;
    }

    public void setBizScopeName(Object bizScopeName) {
        this.bizScopeName = bizScopeName;
    }

    public void setBizScopeNumber(Object bizScopeNumber) {
        this.bizScopeNumber = bizScopeNumber;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionId(Object value) {
        this.dimensionId = value;
    }

    public void setDimensionName(Object dimensionName) {
        this.dimensionName = dimensionName;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public void setDimensionShortNumber(Object dimensionShortNumber) {
        this.dimensionShortNumber = dimensionShortNumber;
    }
}
