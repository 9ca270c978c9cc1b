// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import kd.bos.form.field.ComboEdit;

public class FormUtils {

    public static void customDynamicEnum(List months, ComboEdit monthcom) {
    }
}
