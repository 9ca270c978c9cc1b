// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

import java.util.List;

public class DataSetPresetDimEnum {

    public static List<String> getAllNumber() {
        return null;
    }

    public static List<String> getNumberExcludeAccount() {
        return null;
    }
}
