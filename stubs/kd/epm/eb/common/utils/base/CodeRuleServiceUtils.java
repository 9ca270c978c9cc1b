// Stand-in, not the real class: only what this project calls, with plain defaults; getNumberStringList
// hands out one running number (000001, 000002, ...) per object, counted per entity (its last number a store record of
// coderule_serial whose id is the entity, so a cleared store counts from 1 again); getNumber the next one for one object.
package kd.epm.eb.common.utils.base;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceUtils {

    public static String getNumber(String entityNumber, DynamicObject dynamicObject) {
        return getNumberStringList(entityNumber, List.of(dynamicObject)).get(0);
    }

    public static List<String> getNumberStringList(String entityNumber, List<DynamicObject> dynamicObjectList) {
        DynamicObject last = kd.bos.runner.Store.byId("coderule_serial", entityNumber);
        if (last == null) {
            last = kd.bos.runner.Store.newObject("coderule_serial");
            last.set("id", entityNumber);
            kd.bos.runner.Store.save(last);
        }
        DynamicObject serial = last;
        return dynamicObjectList.stream().map(o -> {
            serial.set("serial", serial.getLong("serial") + 1);
            return String.format("%06d", serial.getLong("serial"));
        }).collect(java.util.stream.Collectors.toList());
    }
}
