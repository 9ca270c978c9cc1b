// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its progress listeners
// (the runner's progress: event ticks them).
package kd.bos.form.control;


public class ProgressBar extends kd.bos.form.control.Control {

    public void addProgressListener(Object offsetExecutePlugin) {
        getRunnerListeners().add(offsetExecutePlugin);
    }

    public void start() {
    }

    public void stop() {
    }

    public void setPercent(int progress, Object string) {
    }

}
