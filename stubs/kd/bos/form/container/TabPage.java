// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TabPage extends Control {

    public void setText(LocaleString localeString) {
    }
}
