// Stand-in, not the real class: only what this project calls; getInstance gives an instance; the execute scheme categories are `eb_integraexecutescheme` store records (number, name, type, nodetype, parent, model, bizmodel).
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationExeScheme;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.ExecuteSchemeNodeType;
import kd.epm.eb.common.utils.IDUtils;

public class DataIntegrationExeSchemeService {

    private static final String ENTITY = "eb_integraexecutescheme";

    public static DataIntegrationExeSchemeService getInstance() {
        return new DataIntegrationExeSchemeService();
    }

    private static DataIntegrationExeScheme of(DynamicObject o) {
        String nodeType = o.getString("nodetype");
        return new DataIntegrationExeScheme(o.getLong("id"), o.getString("number"), o.getString("name"),
                DataIntegrationType.getTypeByVal(o.getString("type")),
                nodeType == null || nodeType.isEmpty() ? null : ExecuteSchemeNodeType.valueOf(nodeType),
                o.getLong("parent"), o.getLong("model"), o.getLong("bizmodel"));
    }

    public DataIntegrationExeScheme getExeScheme(Long executeSchemeId) {
        DynamicObject o = Store.byId(ENTITY, executeSchemeId);
        return o == null ? null : of(o);
    }

    public Long getCurBizModelDefaultFirstLeafExecuteScheme(Object bizModelId, DataIntegrationType dataIntegrationType) {
        List<DynamicObject> found = Store.find(ENTITY, new QFilter("bizmodel", "=", IDUtils.toLong(bizModelId))
                .and("type", "=", dataIntegrationType.getVal()).and("nodetype", "=", ExecuteSchemeNodeType.DEFAULT.getVal()), "number", 1);
        return found.isEmpty() ? null : found.get(0).getLong("id");
    }

    public List<DataIntegrationExeScheme> getExeScheme(Long modelId, DataIntegrationType type) {
        return getExeScheme(modelId, type, null);
    }

    public void saveExecuteSchemes(List exeSchemes) {
        for (Object e : exeSchemes) {
            DataIntegrationExeScheme s = (DataIntegrationExeScheme) e;
            DynamicObject o = Store.newObject(ENTITY);
            o.set("id", s.getId());
            o.set("number", s.getNumber());
            o.set("name", s.getName());
            o.set("type", s.getType() == null ? null : ((DataIntegrationType) s.getType()).getVal());
            o.set("nodetype", s.getNodeType() == null ? null : s.getNodeType().getVal());
            o.set("parent", s.getParentId() == null ? 0L : s.getParentId());
            o.set("model", s.getModelId());
            o.set("bizmodel", s.getBizModelId() == null ? 0L : s.getBizModelId());
            Store.save(o);
        }
    }

    public List<DataIntegrationExeScheme> getExeScheme(Long modelId, DataIntegrationType type, Object nodeType) {
        QFilter filter = new QFilter("model", "=", modelId).and("type", "=", type.getVal());
        if (nodeType != null) {
            filter.and("nodetype", "=", ((ExecuteSchemeNodeType) nodeType).getVal());
        }
        List<DataIntegrationExeScheme> result = new ArrayList<>();
        for (DynamicObject o : Store.find(ENTITY, filter, "number", 0)) {
            result.add(of(o));
        }
        return result;
    }

    /** The category and all categories below it. */
    public Set<Long> getCurExecuteSchemeCatLogAll(Long modelId, DataIntegrationType dataIntegrationType, Object executeSchemeId) {
        Set<Long> ids = new HashSet<>();
        List<Long> next = new ArrayList<>();
        next.add(IDUtils.toLong(executeSchemeId));
        while (!next.isEmpty()) {
            Long id = next.remove(0);
            if (ids.add(id)) {
                for (DynamicObject o : Store.find(ENTITY, new QFilter("parent", "=", id), null, 0)) {
                    next.add(o.getLong("id"));
                }
            }
        }
        return ids;
    }
}
