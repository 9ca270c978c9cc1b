// Stand-in, not the real class: only what this project calls; a box (base or sandbox) of a canvas, with its fields.
package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasBox {

    private Long id;
    private Object type;
    private Long canvasId;
    private String name;
    private Object status;
    private int seq;

    public AnalysisCanvasBox() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Object getType() {
        return type;
    }

    public Object getCanvasId() {
        return canvasId;
    }

    public String getName() {
        return name;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public void setName(Object name) {
        this.name = name == null ? null : name.toString();
    }

    public void setType(Object value) {
        this.type = value;
    }

    public void setStatus(Object value) {
        this.status = value;
    }

    public void setSeq(int value) {
        this.seq = value;
    }

    public Object getStatus() {
        return status;
    }

    public int getSeq() {
        return seq;
    }
}
