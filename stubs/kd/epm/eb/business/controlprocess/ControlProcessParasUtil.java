// Stand-in, not the real class: only what this project calls; the fields and operations registered for each bill
// (eb_bgcontrolbizreg records in the store: bizunitid, type, number, name), read from the store each time.
package kd.epm.eb.business.controlprocess;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class ControlProcessParasUtil {

    /** bill id → registration type → the registrations of that type. */
    public static Map<Long, Map<String, List<ParaInfo>>> getRegBillsFromCache(Object pageCache) {
        Map<Long, Map<String, List<ParaInfo>>> regbills = new LinkedHashMap<>();
        for (DynamicObject reg : QueryServiceHelper.query("eb_bgcontrolbizreg", "id,bizunitid,type,number,name", null, "number")) {
            regbills.computeIfAbsent(reg.getLong("bizunitid"), k -> new LinkedHashMap<>()).computeIfAbsent(reg.getString("type"), k -> new java.util.ArrayList<>())
                    .add(new ParaInfo(reg.getLong("id"), reg.getString("name"), reg.getString("number"), reg.getString("type")));
        }
        return regbills;
    }
}
