// Stand-in, not the real class: only what this project calls; a menu of an app: its id, parent, form and place.
package kd.bos.entity.devportal;

public class AppMenuElement {

    private String id;

    private String parentId;

    private String formNumber;

    private int seq;

    public AppMenuElement() {
    }

    public AppMenuElement(String id, String parentId, String formNumber, int seq) {
        this.id = id;
        this.parentId = parentId;
        this.formNumber = formNumber;
        this.seq = seq;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public int getSeq() {
        return seq;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public Object getFormId() {
        return formNumber;
    }
}
