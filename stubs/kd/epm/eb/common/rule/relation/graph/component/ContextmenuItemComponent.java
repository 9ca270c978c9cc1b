// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph.component;

public class ContextmenuItemComponent {

    private String typeString;
    private String valueString;
    private boolean selectedBoolean;

    public ContextmenuItemComponent() {
    }

    public ContextmenuItemComponent setTypeString(String object) {
        this.typeString = object;
        return this;
    }

    public ContextmenuItemComponent setValueString(String object) {
        this.valueString = object;
        return this;
    }

    public ContextmenuItemComponent setSelectedBoolean(boolean flag) {
        this.selectedBoolean = flag;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }
    public String getValueString() {
        return valueString;
    }

    public boolean getSelectedBoolean() {
        return selectedBoolean;
    }

}
