package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDimMemberEntity {

    public ExcelDimMemberEntity() {
    }

    public void setId(Object longValue) {
    }

    public void setMemberId(Object longValue) {
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setIsLeaf(Object booleanValue) {
    }

    public void setLevel(Object intValue) {
    }

    public void setShowNumber(Object string) {
    }

    public void setParentId(Object longValue) {
    }

    public void setDimensionId(Object longValue) {
    }

    public void setCreateTime(Object date) {
    }

    public void setModifyTime(Object date) {
    }

    public void setLongNumber(Object string) {
    }

    public void setMemberSource(Object string) {
    }

    public void setDseq(Object longValue) {
    }

    public void setSchemeId(Object longValue) {
    }
}
