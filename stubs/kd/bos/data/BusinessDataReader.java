// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object object, Object dataEntityType) {
        return null;
    }
}
