// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import kd.epm.eb.control.face.IControlParameter;

public class BgControlParamUtils {

    public static BgControlParamUtils get() {
        return null;
    }

    public Object setParameter(IControlParameter parameter) {
        return null;
    }
}
