// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataGather.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataCollectionService {

    public static List<String> getEntityRang(Object entityrang, Long modelId) {
        return null;
    }

    public static List<Long> getExecuteProjectByEntity(Long modelId, Long longValue) {
        return null;
    }

    public static DynamicObject[] getQueryExecuteProject(List objects) {
        return null;
    }

    public static Map<String, String> timeTransformDate(Integer timefield) {
        return null;
    }

    public static DynamicObjectCollection getQueryDataRecord(Long modelId) {
        return null;
    }

    public static DynamicObjectCollection getQueryCollectionProject(Long modelId) {
        return null;
    }

    public static DynamicObject getQueryExecuteProject(String number) {
        return null;
    }

    public static List<Long> getExecuteProjectByEntity(Long modelId, long value) {
        return null;
    }
}
