// Stand-in, not the real class: only what this project calls, with plain defaults; getAllEntNumAndNameMap: the number and name of
// each store entity design (bos_entityobject); getEntityNumsByFormNums: each form that is such an entity, as its own entity.
package kd.bos.permission.cache.util;

import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;

public class PermCommonUtil {

    public static Map<String, String> getAllEntNumAndNameMap() {
        Map<String, String> names = new java.util.HashMap<>();
        kd.bos.runner.Store.find("bos_entityobject", null, null, 0).forEach(e -> names.put(e.getString("number"), e.getString("name")));
        return names;
    }

    public static void ifCtrlAndMatchDim(String dimension, Map ifControlMap) {
    }

    public static Map<String, String> getEntityNumsByFormNums(List formNums) {
        Map<String, String> entities = new java.util.HashMap<>();
        for (Object form : formNums) {
            if (!kd.bos.runner.Store.find("bos_entityobject", new kd.bos.orm.query.QFilter("number", "=", form), null, 0).isEmpty()) {
                entities.put(String.valueOf(form), String.valueOf(form)); // a form of that number is its own entity
            }
        }
        return entities;
    }

    public static void closeDataSet(DataSet[] dataSets) {
    }
}
