// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; getDataIntegrationObjects gives one scheme object per `eb_integration` store record of the ids and type (BCM ones for scheme type "3"), without ranges.
package kd.epm.eb.business.dataintegration.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dataintegration.DataIntegrationType;

public class DataIntegrationQueryService {

    public static DataIntegrationQueryService getInstance() {
        return new DataIntegrationQueryService();
    }

    public Map<Long, Set<Long>> getDimMappingRelInterScheme(Long modelId, List dimMappingIds) {
        return null;
    }

    public Map<Long, Set<String>> getCusDimMappingRelInterSchemeSourceField(Long modelId, Long dimMappingId) {
        return null;
    }

    public List<SimpleObject> getCalDimensions() {
        return null;
    }

    public void setViewNumberParamBeforeSelCalOrg(ListShowParameter listShowParameter, Long calViewId) {
    }

    public Long getDimMappingViewId(Long dimmembmapid) {
        return null;
    }

    public java.util.List<kd.epm.eb.business.dataintegration.entity.DataIntegration> getDataIntegrationObjects(DataIntegrationType type, Set schemeIdsFromPage, boolean flag) {
        java.util.List<kd.epm.eb.business.dataintegration.entity.DataIntegration> result = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.runner.Store.find("eb_integration",
                new kd.bos.orm.query.QFilter("id", "in", schemeIdsFromPage).and("type", "=", type.getVal()), "number", 0)) {
            result.add("3".equals(o.getString("schemetype")) ? new kd.epm.eb.business.dataintegration.entity.BcmDataIntegration()
                    : new kd.epm.eb.business.dataintegration.entity.DataIntegration());
        }
        return result;
    }

    public Map<Long, Set<Long>> getDimMappingRelInterScheme(Long modelId, Set dimMappingIds) {
        return null;
    }

    public Map<String, Set<Long>> getDimMappingView(Map dimToDimMappingIdMap, IModelCacheHelper cacheHelper) {
        return null;
    }
}
