// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.flex;

import java.util.List;

public class FlexEntityMetaUtils {

    public static FlexType getFlexType(int flexTypeId) {
        return null;
    }

    public static List<FlexProperty> getFlexProperties(int flexTypeId) {
        return null;
    }
}
