// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel;

import java.util.Map;

public interface IListModel extends IDataModel {

    default void setMaxReturnData(int maxReturnData) {
    }

    default kd.bos.dataentity.entity.DynamicObject loadReferenceData(Object entityType, Object pkId) {
        return null;
    }

    default Map<Object, kd.bos.dataentity.entity.DynamicObject> loadReferenceDataBatch(Object entityType, Object[] pkIds) {
        return null;
    }

    default int getDataCount() {
        return 0;
    }

    default Map<String, Object> getData(int start, int limit) {
        return null;
    }
}
