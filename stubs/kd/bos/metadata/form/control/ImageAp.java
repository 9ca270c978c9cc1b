// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class ImageAp extends kd.bos.metadata.form.ControlAp<Object> {

    public ImageAp() {
    }

    public void setWidth(LocaleString width) {
    }

    public void setHeight(LocaleString height) {
    }

    public void setClickable(boolean clickable) {
    }

    public void setGrow(int value) {
    }

    public void setShrink(int value) {
    }

    public void setRadius(String radius) {
    }

    public void setKey(Object key) {
    }

    public void setImageKey(Object imageKey) {
    }
}
