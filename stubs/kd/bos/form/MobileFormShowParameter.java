// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public class MobileFormShowParameter {

    public MobileFormShowParameter() {
    }

    public void setFormId(String string) {
    }

    public OpenStyle getOpenStyle() {
        return null;
    }

    public void setCaption(String orDefault) {
    }

    public void setCustomParam(String string, Object orDefault) {
    }

    public void setCloseCallBack(CloseCallBack callBack) {
    }

    public Object getCustomParam(String string) {
        return null;
    }
}
