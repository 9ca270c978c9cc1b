// Stand-in, not the real class: only what this project calls; the hyperlink cell clicked (the runner's link: event).
package kd.bos.form.events;

public class HyperLinkClickEvent {

    private Object source;
    private String fieldName;
    private int rowIndex;

    public HyperLinkClickEvent() {
    }

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        this.source = source;
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getSource() {
        return source;
    }
}
