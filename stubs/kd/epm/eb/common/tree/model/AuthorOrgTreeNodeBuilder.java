// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree.model;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AuthorOrgTreeNodeBuilder {

    public static DynamicObjectCollection getAuthorOrgDynaexcute() {
        return null;
    }

    public static AuthorOrgTreeNode getAuthorOrgTreeNodeexcutebrance(AuthorOrgTreeNode root, Object view, String string, List permItems, DynamicObjectCollection docs) {
        return null;
    }
}
