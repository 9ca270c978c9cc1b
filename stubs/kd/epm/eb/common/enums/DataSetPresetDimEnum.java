// Stand-in, not the real class: only what this project calls, with plain defaults; the preset data-set dimensions
// are the seven that the project's data upload scheme (EbDataUploadSchemeCMPlugin.commonDimNums) presets.
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSetPresetDimEnum {

    public static List<String> getAllNumber() {
        return new ArrayList<>(Arrays.asList("Entity", "Account", "Metric", "DataType", "ChangeType", "AuditTrail", "Currency"));
    }

    public static List<String> getNumberExcludeAccount() {
        List<String> numbers = getAllNumber();
        numbers.remove("Account");
        return numbers;
    }
}
