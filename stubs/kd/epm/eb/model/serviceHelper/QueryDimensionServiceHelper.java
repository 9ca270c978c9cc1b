// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;

public class QueryDimensionServiceHelper {

    public static DynamicObject getMemberMsgByNumber(Object modelId, Object number, Object memberModel, Object id) {
        return null;
    }

    public static DynamicObject getMsgByNumber(Object modelId, Object dimNumber) {
        return null;
    }

    public static DynamicObject getDimByDseq(int value, Object modelId) {
        return null;
    }
}
