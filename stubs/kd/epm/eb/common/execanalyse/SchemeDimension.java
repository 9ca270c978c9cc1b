// Stand-in, not the real class: only what this project calls; keeps the row, page and column dimensions, the column
// order and the dimension properties.
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.model.Dimension;

/**
 * The row, page and column lists are fixed and changed in place through their getters; dimColOrder
 * starts null.
 */
public class SchemeDimension implements java.io.Serializable {

    private final List<Dimension> rowDimensions = new java.util.ArrayList<>();
    private final List<Dimension> pageDimensions = new java.util.ArrayList<>();
    private final List<Dimension> colDimensions = new java.util.ArrayList<>();
    private List<String> dimColOrder;
    private Map<String, List<PropertyObj>> dimProperties = new java.util.HashMap<>();

    public List<Dimension> getRowDimensions() {
        return rowDimensions;
    }

    public List<Dimension> getPageDimensions() {
        return pageDimensions;
    }

    public List<Dimension> getColDimensions() {
        return colDimensions;
    }

    public List<String> getDimColOrder() {
        return dimColOrder;
    }

    public Map<String, List<PropertyObj>> getDimProperties() {
        return dimProperties;
    }

    public void setDimColOrder(Object dimColOrder) {
        this.dimColOrder = (List<String>) dimColOrder;
    }

    public void setDimProperties(Map dimProperties) {
        this.dimProperties = dimProperties;
    }
}
