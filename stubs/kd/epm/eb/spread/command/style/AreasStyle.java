// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.style;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.command.rangedefined.CellArea;

public class AreasStyle {

    public AreasStyle() {
    }

    public AreasStyle(Object cellAreas, Object cellStyleInfo) {
    }

    public void setRange(List floatF7Areas) {
    }

    public void setRange(ArrayList cellAreas) {
    }

    public List<CellArea> getRange() {
        return null;
    }

    public void setStyle(Object style) {
    }
}
