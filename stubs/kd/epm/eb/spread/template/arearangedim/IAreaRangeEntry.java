// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.arearangedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

public interface IAreaRangeEntry {

    default Boolean isMetricInRow() {
        return null;
    }

    default List<IDimension> getColdimensions() {
        return null;
    }

    default List<IDimension> getRowdimensions() {
        return null;
    }

    default void addRowdimension(DefaultDimension dimEntity) {
    }

    default void addColdimension(DefaultDimension dimEntity) {
    }

    default void setMetricInRow(Object metricInRow) {
    }

    default List<IHeaderInfo> getRowHeaders() {
        return null;
    }

    default List<IHeaderInfo> getColHeaders() {
        return null;
    }

    default void setRowdimensions(List dimensions) {
    }

    default void setRowHeaders(List headerInfos) {
    }

    default void setColdimensions(List dimensions) {
    }

    default void setColHeaders(List headerInfos) {
    }
}
