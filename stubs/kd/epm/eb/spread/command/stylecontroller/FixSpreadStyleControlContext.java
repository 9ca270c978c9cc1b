// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.stylecontroller;

import java.util.List;

public class FixSpreadStyleControlContext {

    public FixSpreadStyleControlContext() {
    }

    public FixSpreadStyleControlContext(Object spreadManager, Object templateModel) {
    }

    public List<kd.epm.eb.spread.command.style.AreasStyle> getAreasStyles() {
        return null;
    }

    public List<kd.epm.eb.spread.template.spreadmanager.sheet.ECell> getEnumCells() {
        return null;
    }

    public void setFormView(Object view) {
    }
}
