/*
 * Serializable holder for one template's column groups (measure, other, row dimension, fixed, pre,
 * node name and plan fixed) and the template id, each group a list of BaseColumn.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.List;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

public class ShowColumn implements java.io.Serializable {

    /**
     * Each list starts as an empty ArrayList, so its getter returns a list, not null, unless a
     * setter has passed null.
     */
    private List<BaseColumn> measureCols = new java.util.ArrayList<>();
    private List<BaseColumn> otherCols = new java.util.ArrayList<>();
    private List<BaseColumn> rowDims = new java.util.ArrayList<>();
    /**
     * templateId is the only field without a start value; it stays null until setTemplateId is
     * called.
     */
    private Long templateId;
    private List<BaseColumn> fixCols = new java.util.ArrayList<>();
    private List<BaseColumn> preCols = new java.util.ArrayList<>();
    private List<BaseColumn> nodeNameCols = new java.util.ArrayList<>();
    private List<BaseColumn> planFixCols = new java.util.ArrayList<>();

    public ShowColumn() {
    }

    public List<BaseColumn> getMeasureCols() {
        return measureCols;
    }

    public List<BaseColumn> getOtherCols() {
        return otherCols;
    }

    public List<BaseColumn> getRowDims() {
        return rowDims;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    /**
     * Setters keep the list they are given rather than a copy, so later changes to that list show
     * here, and getters hand out the stored list itself.
     */
    public void setRowDims(List<BaseColumn> rowDims) {
        this.rowDims = rowDims;
    }

    public void setMeasureCols(List<BaseColumn> measureColumns) {
        this.measureCols = measureColumns;
    }

    public void setOtherCols(List<BaseColumn> otherColumns) {
        this.otherCols = otherColumns;
    }

    public void setFixCols(List<BaseColumn> fixColumns) {
        this.fixCols = fixColumns;
    }

    public List<BaseColumn> getFixCols() {
        return fixCols;
    }

    public void setPreCols(List<BaseColumn> preCols) {
        this.preCols = preCols;
    }

    public void setNodeNameCols(List<BaseColumn> nodeNameCols) {
        this.nodeNameCols = nodeNameCols;
    }

    public void setPlanFixCols(List<BaseColumn> planFixCols) {
        this.planFixCols = planFixCols;
    }

    public List<BaseColumn> getPlanFixCols() {
        return planFixCols;
    }

    public List<BaseColumn> getPreCols() {
        return preCols;
    }

    public List<BaseColumn> getNodeNameCols() {
        return nodeNameCols;
    }
}
