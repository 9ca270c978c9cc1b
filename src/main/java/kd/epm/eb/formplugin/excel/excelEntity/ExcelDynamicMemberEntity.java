/*
 * Holds a member entry for the Excel add-in with its scope, a dynamic flag and its dimension
 * number, all set through setters; the class has no getters.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDynamicMemberEntity {

    private Long id;

    private Object name;

    private Object number;

    /**
     * These fields are primitives: memberScope starts at 0 and dynamic at false.
     */
    private int memberScope;

    private boolean dynamic;

    private String dimensionNumber;

    public ExcelDynamicMemberEntity() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public void setNumber(Object number) {
        this.number = number;
    }

    public void setMemberScope(int value) {
        this.memberScope = value;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public void setDimensionNumber(String number) {
        this.dimensionNumber = number;
    }
}
