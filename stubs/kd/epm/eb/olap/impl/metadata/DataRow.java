// Stand-in, not the real class: only what this project calls, with plain defaults; keeps what is set (Serializable: a
// page caches the scheme that holds it).
package kd.epm.eb.olap.impl.metadata;

import java.util.Map;
import kd.epm.eb.olap.enums.DataRowEnum;

public class DataRow implements kd.epm.eb.olap.api.metadata.IDataRow, java.io.Serializable {

    private Object index;
    private Object dataRowType;
    private Object lead;
    private Map metas = new java.util.HashMap<>();
    private String expression;
    private final Map dimensionViews = new java.util.HashMap<>();

    public DataRow() {
    }

    public void setIndex(Object rowIndex) {
        index = rowIndex;
    }

    public String getIndex() {
        return index == null ? null : index.toString();
    }

    public void setDataRowType(Object rowType) {
        dataRowType = rowType;
    }

    public DataRowEnum getDataRowType() {
        return (DataRowEnum) dataRowType;
    }

    public void setLead(String rowLead) {
        lead = rowLead;
    }

    public Object getLead() {
        return lead;
    }

    public void setMetas(Map configMap) {
        metas = configMap;
    }

    public Map<String, String> getMetas() {
        return metas;
    }

    public void setExpression(String rowExpression) {
        expression = rowExpression;
    }

    public CharSequence getExpression() {
        return expression;
    }

    public Map getDimensionViews() {
        return dimensionViews;
    }

}
