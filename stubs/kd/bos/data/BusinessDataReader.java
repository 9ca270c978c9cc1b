// Stand-in, not the real class: only what this project calls; loads a store record as BusinessDataServiceHelper does.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, Object dataEntityType) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, dataEntityType);
    }
}
