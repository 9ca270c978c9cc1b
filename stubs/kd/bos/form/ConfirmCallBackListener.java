// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public class ConfirmCallBackListener {

    public ConfirmCallBackListener() {
    }

    public ConfirmCallBackListener(Object object) {
    }

    public ConfirmCallBackListener(Object string, Object applyTemplateSubtotalSetPlugin) {
    }

    public ConfirmCallBackListener(String... strings) {
    }
}
