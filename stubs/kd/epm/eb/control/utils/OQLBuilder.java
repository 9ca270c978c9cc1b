// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import java.util.Map;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

public class OQLBuilder {

    public OQLBuilder() {
    }

    public void builder(IControlParameter parameter, Object entityNumber, BgControlData controlData, BgControlScheme schema, boolean flag) {
    }

    public String getFields() {
        return null;
    }

    public QFBuilder getBuilder() {
        return null;
    }

    public Map<String, String> getProps() {
        return null;
    }
}
