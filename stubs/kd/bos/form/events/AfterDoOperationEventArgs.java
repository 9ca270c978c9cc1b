// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

public class AfterDoOperationEventArgs {

    public Object getSource() {
        return null;
    }

    public <T> T getOperationResult() {
        return null;
    }

    public String getOperateKey() {
        return null;
    }
}
