/*
 * Carries one dimension member for the Excel add-in. Every field is an Object written through a
 * setter. The setters' parameter names (longValue, string, booleanValue, intValue, date) show the
 * intended types, though nothing checks them.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDimMemberEntity {

    private Object id;

    private Object memberId;

    private Object number;

    private Object name;

    private Object isLeaf;

    private Object level;

    private Object showNumber;

    /**
     * parentId holds the raw parent value; nothing links it to another entity object.
     */
    private Object parentId;

    private Object dimensionId;

    private Object createTime;

    private Object modifyTime;

    private Object longNumber;

    private Object memberSource;

    /**
     * This is the display sequence, the same dseq that MemberSortAction rewrites as 1 to n among
     * siblings.
     */
    private Object dseq;

    private Object schemeId;

    /**
     * Leaves every field null until its setter runs; the class has no getters.
     */
    public ExcelDimMemberEntity() {
    }

    public void setId(Object longValue) {
        this.id = longValue;
    }

    public void setMemberId(Object longValue) {
        this.memberId = longValue;
    }

    public void setNumber(Object string) {
        this.number = string;
    }

    public void setName(Object string) {
        this.name = string;
    }

    public void setIsLeaf(Object booleanValue) {
        this.isLeaf = booleanValue;
    }

    public void setLevel(Object intValue) {
        this.level = intValue;
    }

    public void setShowNumber(Object string) {
        this.showNumber = string;
    }

    public void setParentId(Object longValue) {
        this.parentId = longValue;
    }

    public void setDimensionId(Object longValue) {
        this.dimensionId = longValue;
    }

    public void setCreateTime(Object date) {
        this.createTime = date;
    }

    public void setModifyTime(Object date) {
        this.modifyTime = date;
    }

    public void setLongNumber(Object string) {
        this.longNumber = string;
    }

    public void setMemberSource(Object string) {
        this.memberSource = string;
    }

    public void setDseq(Object longValue) {
        this.dseq = longValue;
    }

    public void setSchemeId(Object longValue) {
        this.schemeId = longValue;
    }
}
