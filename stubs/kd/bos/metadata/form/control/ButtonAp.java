// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<ButtonAp> {

    public ButtonAp() {
    }

    public void setId(Object btnKey) {
    }

    public void setKey(Object btnKey) {
    }

    public void setName(LocaleString localeString) {
    }
}
