// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasShare {

    public AnalysisCanvasShare() {
    }

    public void setCanvasId(Long id) {
    }

    public void setSharers(Long userId) {
    }

    public void setReceiver(Long receiverId) {
    }

    public void setLook(String string) {
    }

    public void setStatus(String status) {
    }

    public void setReason(String reason) {
    }

    public Object getStatus() {
        return null;
    }
}
