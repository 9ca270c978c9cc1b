package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

public class AdHocSolutionDimMember {

    public AdHocSolutionDimMember() {
    }

    public void setId(long templateId) {
    }

    public void setSolutionId(long templateId) {
    }

    public void setType(int type) {
    }

    public void setDimensionId(Object id) {
    }

    public void setDimensionIndex(Object object) {
    }

    public void setMember(Object member) {
    }
}
