// Stand-in, not the real class: only what this project calls; the search control entered in and the text.
package kd.bos.form.control.events;

public class SearchEnterEvent {

    private Object source;

    private String text;

    public SearchEnterEvent() {
    }

    public SearchEnterEvent(Object source, String text) {
        this.source = source;
        this.text = text;
    }

    public Object getSource() {
        return source;
    }

    public String getText() {
        return text;
    }
}
