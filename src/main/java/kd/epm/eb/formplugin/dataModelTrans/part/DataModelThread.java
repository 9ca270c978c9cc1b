/*
 * Collects, per budget template, the dimension members the template quotes, for the partial model
 * export. getTemplateDims reads each template record's data and dataset id and hands them to
 * MainSubModelService. It copies the answer into sets keyed by dimension number and view id. It
 * then wraps them with the template id in a MainSubDimsEntity, gathered in a Vector.
 */
package kd.epm.eb.formplugin.dataModelTrans.part;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import org.apache.commons.lang3.StringUtils;

public class DataModelThread {

    private static final DataModelThread INSTANCE = new DataModelThread();

    public static DataModelThread getInstance() {
        return INSTANCE;
    }

    public ConcurrentHashMap<Long, List<Long>> getBizByTemplate(Set collect, Long modelId) {
        return null;
    }

    public Vector<MainSubDimsEntity> getExamDims(Long modelId, Map examineMap) {
        return null;
    }

    /**
     * The members each template (id to its eb_templateentity record: data, dataset) quotes, as the template's
     * references give them: dimension number to view id to member numbers.
     */
    public Vector<MainSubDimsEntity> getTemplateDims(Map templateValues) {
        Vector<MainSubDimsEntity> dims = new Vector<>();
        // The raw map is cast unchecked: templateValues must map template ids to records carrying
        // data and dataset.id, or a ClassCastException is thrown here.
        for (Map.Entry<Long, DynamicObject> template : ((Map<Long, DynamicObject>) templateValues).entrySet()) {
            String data = template.getValue().getString("data");
            // A template with empty data adds no entity at all.
            if (StringUtils.isEmpty(data)) {
                continue;
            }
            Map<String, Map<Long, Set<String>>> refMembers = new HashMap<>(16);
            Map<String, Map<Long, Collection<String>>> quoted = MainSubModelService.getInstance().getTemplateDimMap(data, template.getValue().getLong("dataset.id"));
            // A null answer still yields an entity, with an empty member map.
            if (quoted != null) {
                // Each collection of numbers is copied into a HashSet, dropping duplicates.
                // Example: dimension Entity, view 5, [A, A, B] becomes {Entity: {5: {A, B}}}.
                quoted.forEach((dimension, views) -> views.forEach((viewId, numbers) ->
                        refMembers.computeIfAbsent(dimension, k -> new HashMap<>(1)).put(viewId, new HashSet<>(numbers))));
            }
            MainSubDimsEntity entity = new MainSubDimsEntity();
            entity.setDataId(template.getKey());
            entity.setRefMembers(refMembers);
            dims.add(entity);
        }
        return dims;
    }
}
