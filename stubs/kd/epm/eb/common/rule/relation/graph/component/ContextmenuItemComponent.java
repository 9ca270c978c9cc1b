// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph.component;

public class ContextmenuItemComponent {

    private String typeString;
    private String valueString;
    private boolean selectedBoolean;

    public ContextmenuItemComponent() {
    }

    public ContextmenuItemComponent setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public ContextmenuItemComponent setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }

    public ContextmenuItemComponent setSelectedBoolean(boolean selectedBoolean) {
        this.selectedBoolean = selectedBoolean;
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
