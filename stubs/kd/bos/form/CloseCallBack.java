// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public class CloseCallBack {

    public CloseCallBack() {
    }

    public CloseCallBack(Object dynamicTemplateEdit, Object string) {
    }

    public void setControlKey(String string) {
    }
}
