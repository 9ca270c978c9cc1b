// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.adjust;

import java.util.Set;

public class AdjustBillValidator {

    public static void singleValidate(Object model, Set bgmCompletedRowNum, String opType) {
    }
}
