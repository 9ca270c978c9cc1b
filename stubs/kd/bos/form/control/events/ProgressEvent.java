// Stand-in, not the real class: only what this project calls; a progress bar's tick (the runner's progress: event)
// with the progress and text its listener sets.
package kd.bos.form.control.events;

public class ProgressEvent {

    private Object source;
    private int progress;
    private Object text;

    public ProgressEvent() {
    }

    public ProgressEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setText(Object name) {
        this.text = name;
    }

    public Object getText() {
        return text;
    }
}
