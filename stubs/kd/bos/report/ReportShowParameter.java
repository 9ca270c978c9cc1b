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

    public void setFormId(String formId) {
        super.setFormId(formId);
    }

    public OpenStyle getOpenStyle() {
        return super.getOpenStyle();
    }

    public void setCustomParam(String key, String model) {
        super.setCustomParam(key, (Object) model);
    }

    public void setCustomParam(String key, Long id) {
        super.setCustomParam(key, (Object) id);
    }

    public void setShowTitle(boolean showTitle) {
        super.setShowTitle(showTitle);
    }

    public void setCaption(Object caption) {
        super.setCaption(caption);
    }
}
