// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.stylecontroller;

public class FixSpreadStyleControlContext {

    public FixSpreadStyleControlContext() {
    }

    public FixSpreadStyleControlContext(Object spreadManager, Object templateModel) {
    }

    public Object getAreasStyles() {
        return null;
    }

    public Object getEnumCells() {
        return null;
    }

    public void setFormView(Object view) {
    }
}
