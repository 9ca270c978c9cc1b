// Stand-in, not the real class: only what this project calls; the members below do what FormShowParameter's do.
package kd.bos.report;

import java.util.Map;
import kd.bos.form.OpenStyle;

public class ReportShowParameter extends kd.bos.form.FormShowParameter {

    public ReportShowParameter() {
    }

    public void setCustomParams(Map paramMap) {
        super.setCustomParams(paramMap);
    }

    public void setFormId(String string) {
        super.setFormId(string);
    }

    public OpenStyle getOpenStyle() {
        return super.getOpenStyle();
    }

    public void setCustomParam(String string, String model) {
        super.setCustomParam(string, (Object) model);
    }

    public void setCustomParam(String string, Long id) {
        super.setCustomParam(string, (Object) id);
    }

    public void setShowTitle(boolean flag) {
        super.setShowTitle(flag);
    }

    public void setCaption(Object object) {
        super.setCaption(object);
    }
}
