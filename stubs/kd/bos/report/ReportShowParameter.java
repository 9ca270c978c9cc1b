// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.report;

import java.util.Map;
import kd.bos.form.OpenStyle;

public class ReportShowParameter extends kd.bos.form.FormShowParameter {

    public ReportShowParameter() {
    }

    public void setCustomParams(Map paramMap) {
    }

    public void setFormId(String string) {
    }

    public OpenStyle getOpenStyle() {
        return null;
    }

    public void setCustomParam(String string, String model) {
    }

    public void setCustomParam(String string, Long id) {
    }

    public void setShowTitle(boolean flag) {
    }

    public void setCaption(Object object) {
    }
}
