// Stand-in, not the real class: only what this project calls; the organisations the user may work on are those of the
// org structure in the store (bos_org_structure: org, long number), each placed below the org of its long number's
// prefix (the top ones below the given root).
package kd.epm.eb.common.tree.model;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class AuthorOrgTreeNodeBuilder {

    public static DynamicObjectCollection getAuthorOrgDynaexcute() {
        return QueryServiceHelper.query("bos_org_structure", "org.id,org.number,org.name,longnumber", null, "longnumber");
    }

    public static AuthorOrgTreeNode getAuthorOrgTreeNodeexcutebrance(AuthorOrgTreeNode root, Object view, String entityNumber, List permItems, DynamicObjectCollection docs) {
        java.util.Map<String, AuthorOrgTreeNode> byLongNumber = new java.util.HashMap<>();
        for (DynamicObject doc : docs) {
            String longNumber = doc.getString("longnumber");
            AuthorOrgTreeNode parent = longNumber.contains("!") ? byLongNumber.get(longNumber.substring(0, longNumber.lastIndexOf('!'))) : null;
            AuthorOrgTreeNode node = new AuthorOrgTreeNode(doc.getLong("org.id"), doc.getString("org.name"), parent == null ? root : parent);
            node.setNumber(doc.getString("org.number"));
            node.setLongNumber(longNumber);
            byLongNumber.put(longNumber, node);
        }
        return root;
    }
}
