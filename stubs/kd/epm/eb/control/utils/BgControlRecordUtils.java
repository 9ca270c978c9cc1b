// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgControlRecord;

public class BgControlRecordUtils {

    public static Object getSql(BizModel model) {
        return null;
    }

    public static Map<String, String> getBgMdRecordFields() {
        return null;
    }

    public static java.util.Map<String, String> getRecordFields() {
        return null;
    }

    public static Map<Long, DynamicObject> queryApplierName(List records) {
        return null;
    }

    public static List<BgControlRecord> query(Set billIdSetValue) {
        return null;
    }

    public static Map<String, String> getCommFields(Object modelobj) {
        return null;
    }

    public static void checkExistOccPeriodByRecord(String table) {
    }
}
