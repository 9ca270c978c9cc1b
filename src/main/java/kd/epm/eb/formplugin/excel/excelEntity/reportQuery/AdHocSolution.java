package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

import java.util.List;

public class AdHocSolution {

    private Long modelId;

    private Long id;

    private Object number;

    private Object name;

    private int dseq;

    private int scope;

    private Object explanation;

    private String type;

    private Long dataSetId;

    private Object excelReportType;

    private List<AdHocSolutionDimMember> dimMembers;

    public AdHocSolution() {
    }

    public List<AdHocSolutionDimMember> getDimMembers() {
        return dimMembers;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setId(Long longValue) {
        this.id = longValue;
    }

    public void setNumber(Object string) {
        this.number = string;
    }

    public void setName(Object string) {
        this.name = string;
    }

    public void setDseq(int value) {
        this.dseq = value;
    }

    public void setScope(int value) {
        this.scope = value;
    }

    public void setExplanation(Object string) {
        this.explanation = string;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDataSetId(Long longValue) {
        this.dataSetId = longValue;
    }

    public void setExcelReportType(Object object) {
        this.excelReportType = object;
    }

    public void setDimMembers(List<AdHocSolutionDimMember> rowColPageMembers) {
        this.dimMembers = rowColPageMembers;
    }

    public Long getId() {
        return id;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public String getType() {
        return type;
    }
}
