// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public class ProgressEvent {

    public void setProgress(int progress) {
    }

    public void setText(Object name) {
    }
}
