// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasBox {

    public AnalysisCanvasBox() {
    }

    public Long getId() {
        return null;
    }

    public Object getType() {
        return null;
    }

    public Object getCanvasId() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public void setCanvasId(Long canvasId) {
    }

    public void setName(Object object) {
    }

    public void setType(Object value) {
    }

    public void setStatus(Object value) {
    }

    public void setSeq(int value) {
    }
}
