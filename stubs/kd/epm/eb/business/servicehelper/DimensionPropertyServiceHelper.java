// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; queryDimensionPropertys, queryDimensionPropertysByNum (by dimension number), queryDimensionPropertyValuie (a property's values) and queryDimensionPropertyValue (those the filter keeps, as maps) read the store (eb_customproperty, eb_custompropertyvalue); getMaxSeq the highest dseq of the model/dimension's properties;
// deleteProperty deletes the properties and their values; checkPropertyExistValue: a value of the property is stored;
// queryMembersCustomProperties(numbers, model, dimension) an empty map (members' property values are not kept).
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.QFBuilder;

public class DimensionPropertyServiceHelper {

    public static DimensionPropertyServiceHelper getInstance() {
        return new DimensionPropertyServiceHelper();
    }

    public List<Map<String, Object>> queryDimensionPropertyValue(Long longValue, String string, QFBuilder qf) {
        List<kd.bos.orm.query.QFilter> filters = qf == null ? new ArrayList<>() : qf.toList();
        filters.add(new kd.bos.orm.query.QFilter("property", "=", longValue));
        List<Map<String, Object>> values = new ArrayList<>(); // each value's selected fields
        kd.bos.servicehelper.QueryServiceHelper.query("eb_custompropertyvalue", string, filters.toArray(new kd.bos.orm.query.QFilter[0]))
                .forEach(v -> values.add(new java.util.LinkedHashMap<>(v.getValues())));
        return values;
    }

    public Map<String, List<PropertyObj>> queryDimensionPropertysByNum(Long modelId, List rowColDims) {
        Map<String, List<PropertyObj>> result = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject p : kd.bos.servicehelper.QueryServiceHelper.query("eb_customproperty",
                "id,number,name,dimension.number", new kd.bos.orm.query.QFilter("model", "=", modelId).and("dimension.number", "in", rowColDims).toArray())) {
            result.computeIfAbsent(p.getString("dimension.number"), k -> new ArrayList<>()).add(new PropertyObj(p.get("id"), p.getString("number"), p.getString("name")));
        }
        return result;
    }

    public DynamicObjectCollection queryDimensionPropertyValuie(Long id, String string) {
        return queryDimensionPropertyValuie(id.longValue(), string);
    }

    public Map<Long, List<PropertyObj>> queryMembersCustomProperties(List memIds, String memModel) {
        return null;
    }

    public int getMaxSeq(long value, long value2) {
        return queryDimensionPropertys(value, value2, "dseq").stream().mapToInt(p -> p.getInt("dseq")).max().orElse(0);
    }

    public DynamicObjectCollection queryDimensionPropertyValuie(long value, String string) {
        return kd.bos.servicehelper.QueryServiceHelper.query("eb_custompropertyvalue", string,
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("property", "=", value)});
    }

    public DynamicObjectCollection queryDimensionPropertys(Long modelId, long dimensionId, String string) {
        return kd.bos.servicehelper.QueryServiceHelper.query("eb_customproperty", string,
                new kd.bos.orm.query.QFilter("model", "=", modelId).and("dimension", "=", dimensionId).toArray());

    }

    public void deleteProperty(Object[] objects) {
        List<Long> ids = new ArrayList<>();
        for (Object id : objects) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("eb_custompropertyvalue", new kd.bos.orm.query.QFilter("property", "in", ids).toArray());
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("eb_customproperty", new kd.bos.orm.query.QFilter("id", "in", ids).toArray());
    }

    public boolean checkPropertyExistValue(long value) {
        return !queryDimensionPropertyValuie(value, "id").isEmpty();
    }

    public Map<String, List<PropertyObj>> queryMembersCustomProperties(List memNumbers, Long modelId, String dimensionNum) {
        return new java.util.HashMap<>(); // the members' property values by number: the store keeps none for members
    }

    public Map<String, List<PropertyObj>> queryMembersCustomProperties(ArrayList arrayList, Long modelId, String dimNum) {
        return null;
    }
}
