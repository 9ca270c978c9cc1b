// Stand-in, not the real class: only what this project calls, with plain defaults;
// query: the store's control records of the bill ids (see there).
package kd.epm.eb.control.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.BgControlCallerImpl;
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

    /** The control records (eb_bgcontrolrecord) of those bill ids, each with its balance as the control stand-in gives it
     *  (BgControlCallerImpl.queryBalance); an occupation a close released (closed) nets to nothing and is left out. */
    public static List<BgControlRecord> query(Set billIdSetValue) {
        List<BgControlRecord> records = new java.util.ArrayList<>();
        for (DynamicObject rec : Store.find("eb_bgcontrolrecord", new QFilter[] {new QFilter("bizid", "in", billIdSetValue), new QFilter("closed", "is null", null)}, null, 0)) {
            records.add(new BgControlRecord(rec, new BgControlCallerImpl().queryBalance(rec.getString("entitynumber"), rec.getString("bizid")).stream()
                    .filter(b -> String.valueOf(rec.get("balance")).equals(String.valueOf(b.getSetting().getId()))).findFirst().orElse(null)));
        }
        return records;
    }

    public static Map<String, String> getCommFields(Object modelobj) {
        return null;
    }

    public static void checkExistOccPeriodByRecord(String table) {
    }
}
