// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ItemClassEdit {

    public void setCaption(LocaleString localeString) {
    }
}
