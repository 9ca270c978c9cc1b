// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.arearangedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;

public class DefaultRowColDimensionEntry implements IRowColDimensionEntry {

    public DefaultRowColDimensionEntry() {
    }

    public String getViewId() {
        return null;
    }

    public void setViewId(String string) {
    }

    public IDimension getDimension() {
        return null;
    }

    public Object getViewNumber() {
        return null;
    }

    public void setDimension(DefaultDimension dimEntity) {
    }

    public void setMembers(List members) {
    }

    public void setViewNumber(Object string) {
    }
}
