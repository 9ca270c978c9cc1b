// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

public class DynamicUtils {

    public static EntryAp getEntryAp(DynamicEntryEntityPojo dynamicEntryEntityPojo, String entryKey) {
        return null;
    }

    public static void setMultiBoolean(Object view, String entryKey, Object multiBoolean) {
    }
}
