// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.ext;

import java.util.List;
import kd.epm.eb.common.rule.relation.graph.component.ContextmenuItemComponent;

public class RelationGraphShowBoxPojo {

    public RelationGraphShowBoxPojo() {
    }

    public void setTypeString(Object object) {
    }

    public void setContextmenuItemComponentList(List contextmenuItemComponentList) {
    }

    public Object getTypeString() {
        return null;
    }

    public List<ContextmenuItemComponent> getContextmenuItemComponentList() {
        return null;
    }
}
