// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import kd.epm.eb.control.face.IControlParameter;

public class BgControlParamUtils {

    public static BgControlParamUtils get() {
        return null;
    }

    public BgControlParamUtils setParameter(IControlParameter parameter) {
        return this;
    }

    public BgControlParamUtils setScheme(kd.epm.eb.control.impl.model.BgControlScheme scheme) {
        return this;
    }

    public java.util.Collection<kd.epm.eb.control.face.IControlParam> builderParams(kd.epm.eb.control.impl.model.BgControlData controlData, java.util.Map<String, String> props, java.util.List<java.util.Map<String, Object>> propsMap) {
        return null;
    }
}
