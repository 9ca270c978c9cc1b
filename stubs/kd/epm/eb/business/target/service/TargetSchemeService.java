// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.target.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.target.entity.TargetSchemeDimMapper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class TargetSchemeService {

    public static TargetSchemeService getInstance() {
        return new TargetSchemeService();
    }

    public Map<String, List<String>> getMappingMapByTargetScheme(DynamicObject targetScheme, DynamicObject srcModel, long srcModelId, IModelCacheHelper srcModelCache, Long dataSetId, boolean flag) {
        return null;
    }

    public Map<String, List<Long>> getMappingByTargetRecord(long pkId, Long dataSetId, Long busModelId) {
        return null;
    }

    public List<Long> getMappingDataSetByTargetRecord(Long primaryKeyValue) {
        return null;
    }

    public List<IKDCell> getSrcOlap(long recordId) {
        return null;
    }

    public void executeTargetSchemeToDecompose(long recordId, List datas, long modelId, long bizModelId, long srcBizCtrlId, long tarBizCtrlId, String schemeStatus) {
    }

    public List<TargetSchemeDimMapper> checkDimMapper(List srcOlap, Long modelId, long bizModelId, long srcBizCtrlId, long tarBizCtrlId) {
        return null;
    }
}
