// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.api.metadata;

import java.util.Map;
import kd.epm.eb.olap.enums.DataRowEnum;

public interface IDataRow {

    default DataRowEnum getDataRowType() {
        return null;
    }

    default Map<String, String> getMetas() {
        return null;
    }

    default void setIndex(Object index) {
    }

    default void setDataRowType(Object dataRowType) {
    }

    default void setLead(String lead) {
    }

    default void setMetas(Map configMap) {
    }

    default void setExpression(String expression) {
    }

    default CharSequence getExpression() {
        return null;
    }

    default void setRefIndex(String refIndex) {
    }

    default String getIndex() {
        return null;
    }

    default Map getDimensionViews() {
        return null;
    }

    default Object getLead() {
        return null;
    }
}
