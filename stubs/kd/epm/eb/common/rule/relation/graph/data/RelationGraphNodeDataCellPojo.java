// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;

public class RelationGraphNodeDataCellPojo {

    private String idString;
    private Object typeStringList;
    private List methodPojoList;
    private String valueString;
    private Object stylePojo;

    public RelationGraphNodeDataCellPojo() {
    }

    public String getIdString() {
        return idString;
    }

    public RelationGraphNodeDataCellPojo setTypeStringList(Object typeStringList) {
        this.typeStringList = typeStringList;
        return this;
    }

    public RelationGraphNodeDataCellPojo setMethodPojoList(List methodPojoList) {
        this.methodPojoList = methodPojoList;
        return this;
    }

    public RelationGraphNodeDataCellPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public RelationGraphNodeDataCellPojo setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }

    public RelationGraphNodeDataCellPojo setStylePojo(Object memberCellStylePojo) {
        this.stylePojo = memberCellStylePojo;
        return this;
    }

    public String getValueString() {
        return valueString;
    }
    public Object getTypeStringList() {
        return typeStringList;
    }

    public List getMethodPojoList() {
        return methodPojoList;
    }

    public Object getStylePojo() {
        return stylePojo;
    }

}
