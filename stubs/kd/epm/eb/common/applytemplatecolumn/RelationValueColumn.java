// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set (BaseColumn's
// properties, read back from the template's JSON), its ColumnEnum type set by its class.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class RelationValueColumn extends BaseColumn {

    public RelationValueColumn() {
        put("type", ColumnEnum.RelationValue);
    }

    public String getHcolumnkey() {
        return prop("hcolumnkey", String.class);
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return prop("dataMapDimensions", new com.alibaba.fastjson.TypeReference<List<DataMapDimension>>() {}.getType());
    }

    public boolean isIssummary() {
        Object v = prop("issummary", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public void setHcolumnkey(Object hColumnKey) {
        put("hcolumnkey", hColumnKey);
    }
}
