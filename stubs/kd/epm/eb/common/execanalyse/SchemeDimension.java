// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.model.Dimension;

public class SchemeDimension {

    public List<Dimension> getRowDimensions() {
        return null;
    }

    public List<Dimension> getPageDimensions() {
        return null;
    }

    public List<Dimension> getColDimensions() {
        return null;
    }

    public List<String> getDimColOrder() {
        return null;
    }

    public Map<String, List<PropertyObj>> getDimProperties() {
        return null;
    }

    public void setDimColOrder(Object object) {
    }

    public void setDimProperties(Map dimProperties) {
    }
}
