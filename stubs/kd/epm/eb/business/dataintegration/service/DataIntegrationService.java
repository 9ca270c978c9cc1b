// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.dataintegration.service;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQCondition;

public class DataIntegrationService {

    public static DataIntegrationService getInstance() {
        return new DataIntegrationService();
    }

    public static List<DataIntegrationQCondition> getDataIntegrationQueryMap(List conditionIdsBySchemes, boolean flag, boolean flag2) {
        return null;
    }

    public DataIntegrationPlan createPlan(Long id, Long modelId, long datasetId, Long sourceObjId, Long targetSysId) {
        return null;
    }

    public DataIntegrationPlan createPlan(long schemeId, Long modelId, long dataSetId, long sourceObjId, long targetSysId) {
        return null;
    }

    public DataIntegrationPlan createOutPlan(long schemeId, Long modelId, long dataSetId, long sourceSysId, long targetObjId, DynamicObjectCollection dimMapEntry, String srcSingleMetric, String pkField) {
        return null;
    }

    public DataIntegrationPlan createOutPlan(Long id, Long modelId, long datasetId, Long sourceSysId, Long tarObjId, DynamicObjectCollection dimMaperList, String metricField, String pkField) {
        return null;
    }
}
