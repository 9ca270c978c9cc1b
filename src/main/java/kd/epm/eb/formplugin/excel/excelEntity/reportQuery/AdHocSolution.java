package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

import java.util.List;

public class AdHocSolution {

    public AdHocSolution() {
    }

    public List<AdHocSolutionDimMember> getDimMembers() {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public void setId(Object longValue) {
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setDseq(int value) {
    }

    public void setScope(int value) {
    }

    public void setExplanation(Object string) {
    }

    public void setType(String type) {
    }

    public void setDataSetId(Object longValue) {
    }

    public void setExcelReportType(Object object) {
    }

    public void setDimMembers(Object rowColPageMembers) {
    }

    public Long getId() {
        return null;
    }

    public Long getDataSetId() {
        return null;
    }

    public String getType() {
        return null;
    }
}
