// Stand-in, not the real class: builds a model's RPA integration category tree from the store's eb_rpa_integration_cate
// records (model, number, name, parent): the root is the model's category without a parent (made, with the model's number
// and name, when the model has none), each other category sits under its parent.
package kd.epm.eb.common.tree.integrationcate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;

public class IntegrationCateTreeBuild {

    public static IntegrationCateTree getIntegrationCateTree(Long modelId) {
        List<DynamicObject> cates = kd.bos.runner.Store.find("eb_rpa_integration_cate", null, "id", 0).stream()
                .filter(c -> modelId != null && modelId.equals(c.getLong("model"))).collect(Collectors.toList());
        if (cates.stream().allMatch(c -> c.getLong("parent") != 0L)) {
            DynamicObject model = kd.bos.runner.Store.byId("epm_model", modelId);
            DynamicObject rootCate = kd.bos.runner.Store.newObject("eb_rpa_integration_cate");
            rootCate.set("model", modelId);
            rootCate.set("number", model == null ? null : model.getString("number"));
            rootCate.set("name", model == null ? null : model.getString("name"));
            rootCate.set("parent", 0L);
            kd.bos.runner.Store.save(rootCate);
            cates.add(0, rootCate);
        }
        Map<Long, IntegrationCateTree> nodes = new LinkedHashMap<>();
        cates.forEach(c -> nodes.put(c.getLong("id"), new IntegrationCateTree(c.getLong("id"), c.getString("number"), c.getString("name"))));
        IntegrationCateTree root = null;
        for (DynamicObject cate : cates) {
            IntegrationCateTree parent = nodes.get(cate.getLong("parent"));
            if (parent != null) {
                parent.addChild(nodes.get(cate.getLong("id")));
            } else if (root == null) {
                root = nodes.get(cate.getLong("id"));
            }
        }
        return root;
    }
}
