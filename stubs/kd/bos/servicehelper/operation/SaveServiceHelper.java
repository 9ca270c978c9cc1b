// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static <T> T save(Object object) {
        return null;
    }

    public static void save(Object dynamicObjects, Object object) {
    }

    public static void saveOperate(String string, DynamicObject[] applyBills) {
    }

    public static void update(Object object) {
    }
}
