package kd.epm.eb.formplugin.control;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;

public class ControlModelFuzzySearchCommon {

    public static ControlModelFuzzySearchCommon getInstance() {
        return null;
    }

    public void reWriteData(BasedataFuzzySearchEvent searchEvent) {
    }

    public BasedataEdit reBuildBasedataEdit(String key) {
        return null;
    }
}
