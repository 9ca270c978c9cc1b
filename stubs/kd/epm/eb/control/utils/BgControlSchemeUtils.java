// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.Map;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

public class BgControlSchemeUtils {

    public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String billNumber, boolean flag) {
        return null;
    }
}
