// Stand-in, not the real class: only what this project calls, with plain defaults; getCommomTree of queried catalog rows
// (id, name, parent) links them into a tree under the row without a parent among them (getTemplateCataTree: of the model's
// eb_templatecatalog records); createRootApplyTemplateLogTree
// stores a root catalog of the model in that entity and gives its node.
package kd.epm.eb.common.tree.templatecatalog;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TemplateCataLogTreeBuilder {

    public static TemplateCataLogTree getCommomTree(List dynamicObjectList) {
        return null;
    }

    public static TemplateCataLogTree getRptQueryMoveCatalog(Long modelId, Object userId, Boolean isPublic) {
        return null;
    }

    public static TemplateCataLogTree getTemplateCataTree(Long modelId, String name) {
        return getCommomTree(kd.bos.servicehelper.QueryServiceHelper.query("eb_templatecatalog", "id,name,parent", new kd.bos.orm.query.QFilter("model", "=", modelId).toArray()));
    }

    public static TemplateCataLogTree getCommomTree(DynamicObjectCollection dys) {
        java.util.Map<Long, TemplateCataLogTree> nodes = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : dys) {
            TemplateCataLogTree node = new TemplateCataLogTree();
            node.id = row.getLong("id");
            node.name = row.getString("name");
            node.children = new java.util.ArrayList<>();
            nodes.put(node.id, node);
        }
        TemplateCataLogTree root = null;
        for (kd.bos.dataentity.entity.DynamicObject row : dys) {
            TemplateCataLogTree node = nodes.get(row.getLong("id"));
            node.parent = nodes.get(row.getLong("parent"));
            if (node.parent != null) {
                node.parent.children.add(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }

    public static TemplateCataLogTree createRootApplyTemplateLogTree(Long modelid, String entityNumber) {
        kd.bos.dataentity.entity.DynamicObject record = kd.bos.runner.Store.newObject(entityNumber);
        record.set("id", kd.bos.runner.Store.newId());
        record.set("model", modelid);
        record.set("parent", 0L);
        kd.bos.runner.Store.save(record);
        TemplateCataLogTree root = new TemplateCataLogTree();
        root.id = record.getLong("id");
        root.children = new java.util.ArrayList<>();
        return root;
    }
}
