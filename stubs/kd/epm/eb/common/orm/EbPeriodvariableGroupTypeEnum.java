// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

import java.util.List;

public enum EbPeriodvariableGroupTypeEnum {
    YEAR;

    public List getValueStringList() {
        return null;
    }
}
