// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class StepsOption {

    public StepsOption() {
    }

    public void setTitle(LocaleString title) {
    }

    public void setDescription(LocaleString description) {
    }

    public void setStatus(String status) {
    }
}
