// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasUserSel {

    public AnalysisCanvasUserSel() {
    }

    public Object getModelId() {
        return null;
    }

    public Long getDataSetId() {
        return null;
    }

    public Long getModifierId() {
        return null;
    }

    public void setCanvasId(Long canvasId) {
    }

    public void setDimView(String dimView) {
    }

    public void setDimMember(String dimMember) {
    }

    public void setModelId(Object modelId) {
    }

    public void setDataSetId(Object dataSetId) {
    }

    public String getDimMember() {
        return null;
    }

    public Object getCanvasId() {
        return null;
    }

    public String getDimView() {
        return null;
    }
}
