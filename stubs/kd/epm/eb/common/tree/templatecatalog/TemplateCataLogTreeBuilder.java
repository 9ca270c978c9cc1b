// Stand-in, not the real class: only what this project calls, with plain defaults.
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
        return null;
    }

    public static TemplateCataLogTree getCommomTree(DynamicObjectCollection dys) {
        return null;
    }

    public static TemplateCataLogTree createRootApplyTemplateLogTree(Long modelid, String string) {
        return null;
    }
}
