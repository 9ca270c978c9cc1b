// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

public class CodeEdit extends kd.bos.form.control.Control {
    private String text;

    /** The text the editor shows (the view keeps its controls; the runner's code: event types it). */
    public String getText() {
        return text;
    }

    public void setText(String content) {
        text = content;
    }
}
