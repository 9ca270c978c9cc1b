// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataWriter {

    public static void save(Object dataEntityType, DynamicObject[] memTree) {
    }

    public static void save(Object dataEntityType, Object[] objects) {
    }
}
