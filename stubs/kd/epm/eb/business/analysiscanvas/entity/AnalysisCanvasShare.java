// Stand-in, not the real class: only what this project calls; a share of a canvas with a receiver, with its fields.
package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasShare {
    private Long canvasId;
    private Long sharers;
    private Long receiver;
    private String look;
    private String status;
    private String reason;

    public AnalysisCanvasShare() {
    }

    public void setCanvasId(Long id) {
        this.canvasId = id;
    }

    public void setSharers(Long userId) {
        this.sharers = userId;
    }

    public void setReceiver(Long receiverId) {
        this.receiver = receiverId;
    }

    public void setLook(String look) {
        this.look = look;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Object getStatus() {
        return status;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public Long getSharers() {
        return sharers;
    }

    public Long getReceiver() {
        return receiver;
    }

    public String getLook() {
        return look;
    }

    public String getReason() {
        return reason;
    }
}
