package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDimensionViewEntity {

    public ExcelDimensionViewEntity() {
    }

    public Long getId() {
        return null;
    }

    public Object getNumber() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public int getSource() {
        return 0;
    }

    public void setId(Object longValue) {
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setParentId(Object longValue) {
    }

    public void setLeaf(Object booleanValue) {
    }

    public void setLevel(Object intValue) {
    }

    public void setModifyTime(Object date) {
    }

    public void setLongNumber(Object string) {
    }

    public void setEffectiveStatus(boolean flag) {
    }

    public void setLegalOrgView(boolean flag) {
    }

    public void setEnable(boolean flag) {
    }

    public void setNodeType(int value) {
    }

    public void setUsage(Object intValue) {
    }

    public void setBaseview(Object longValue) {
    }

    public void setDimension(Object longValue) {
    }

    public void setSource(Object intValue) {
    }

    public Object getDimension() {
        return null;
    }
}
