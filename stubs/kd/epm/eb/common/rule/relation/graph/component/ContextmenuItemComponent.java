// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.component;

public class ContextmenuItemComponent {

    public ContextmenuItemComponent() {
    }

    public void setTypeString(Object object) {
    }

    public void setValueString(Object object) {
    }

    public void setSelectedBoolean(boolean flag) {
    }

    public String getTypeString() {
        return null;
    }
}
