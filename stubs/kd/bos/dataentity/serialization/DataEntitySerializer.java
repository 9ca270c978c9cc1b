// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.serialization;

import kd.bos.entity.operate.result.OperationResult;

public class DataEntitySerializer {

    /**
     * Always null here; the platform builds the object.
     */
    public static Object deSerializerFromString(String strObj, Object dataEntityType) {
        return null;
    }

    public static String serializerToString(OperationResult operationResult, DataEntitySerializerOption option) {
        return null;
    }
}
