// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.form.helper;

import java.util.Map;

public class WebOfficeBrowserParam {

    public WebOfficeBrowserParam() {
    }

    public WebOfficeBrowserParam(String formId) {
    }

    public void setParams(Map paramMap) {
    }

    public void setHideAddressBar(boolean hideAddressBar) {
    }
}
