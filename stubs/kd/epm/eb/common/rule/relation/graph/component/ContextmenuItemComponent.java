// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.component;

public class ContextmenuItemComponent {

    public ContextmenuItemComponent() {
    }

    public ContextmenuItemComponent setTypeString(Object object) {
        return this;
    }

    public ContextmenuItemComponent setValueString(Object object) {
        return this;
    }

    public ContextmenuItemComponent setSelectedBoolean(boolean flag) {
        return this;
    }

    public String getTypeString() {
        return null;
    }
}
