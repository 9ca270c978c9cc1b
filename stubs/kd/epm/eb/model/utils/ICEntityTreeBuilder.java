// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.model.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ICEntityTreeBuilder {

    public static Object getICEntityTreeNode(DynamicObjectCollection doc) {
        return null;
    }
}
