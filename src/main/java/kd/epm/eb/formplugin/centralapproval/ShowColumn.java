package kd.epm.eb.formplugin.centralapproval;

import java.util.List;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

public class ShowColumn {

    public ShowColumn() {
    }

    public List<BaseColumn> getMeasureCols() {
        return null;
    }

    public List<BaseColumn> getOtherCols() {
        return null;
    }

    public List<BaseColumn> getRowDims() {
        return null;
    }

    public void setTemplateId(Object templateId) {
    }

    public Long getTemplateId() {
        return null;
    }

    public void setRowDims(List rowDims) {
    }

    public void setMeasureCols(List measureColumns) {
    }

    public void setOtherCols(List otherColumns) {
    }

    public void setFixCols(List fixColumns) {
    }

    public List<BaseColumn> getFixCols() {
        return null;
    }

    public void setPreCols(List preCols) {
    }

    public void setNodeNameCols(List nodeNameCols) {
    }

    public void setPlanFixCols(List planFixCols) {
    }

    public List<BaseColumn> getPlanFixCols() {
        return null;
    }

    public List<BaseColumn> getPreCols() {
        return null;
    }

    public List<BaseColumn> getNodeNameCols() {
        return null;
    }
}
