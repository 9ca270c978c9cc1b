/*
 * Carries one ad-hoc query solution: model, id, number, name, dseq, scope, explanation, type, data
 * set, the add-in's report type and its dimension members as AdHocSolutionDimMember entries.
 * Setters store values unchanged, and getters exist only for the id, data set, type and member
 * list.
 */
package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

import java.util.List;

public class AdHocSolution {

    private Long modelId;

    private Long id;

    private Object number;

    private Object name;

    /**
     * dseq and scope are primitive ints, so an unset one reads 0.
     */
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

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(Object number) {
        this.number = number;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public void setDseq(int value) {
        this.dseq = value;
    }

    public void setScope(int value) {
        this.scope = value;
    }

    public void setExplanation(Object explanation) {
        this.explanation = explanation;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public void setExcelReportType(Object excelReportType) {
        this.excelReportType = excelReportType;
    }

    /**
     * Keeps the list it is given, not a copy, so later edits to that list show through
     * getDimMembers.
     */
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
