// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORMUtil {

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        return null;
    }
}
