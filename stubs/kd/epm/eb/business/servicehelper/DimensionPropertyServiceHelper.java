// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; queryDimensionPropertys, queryDimensionPropertysByNum (by dimension number), queryDimensionPropertyValuie (a property's values) and queryDimensionPropertyValue (those the filter keeps, as maps) read the store (eb_customproperty, eb_custompropertyvalue); getMaxSeq the highest dseq of the model/dimension's properties;
// deleteProperty deletes the properties and their values; checkPropertyExistValue: a value of the property is stored;
// queryMembersCustomProperties (by member ids, or numbers of a model's dimension): each member's property values, those its member
// page keeps (propertyentry.propertyvalue of the member record) and those the paste check gives it (t_eb_memberpropertyvalue), per property.
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.QFBuilder;

public class DimensionPropertyServiceHelper {

    public static DimensionPropertyServiceHelper getInstance() {
        return new DimensionPropertyServiceHelper();
    }

    public List<Map<String, Object>> queryDimensionPropertyValue(Long propertyId, String selectFields, QFBuilder qf) {
        List<kd.bos.orm.query.QFilter> filters = qf == null ? new ArrayList<>() : qf.toList();
        filters.add(new kd.bos.orm.query.QFilter("property", "=", propertyId));
        List<Map<String, Object>> values = new ArrayList<>(); // each value's selected fields
        kd.bos.servicehelper.QueryServiceHelper.query("eb_custompropertyvalue", selectFields, filters.toArray(new kd.bos.orm.query.QFilter[0]))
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

    public DynamicObjectCollection queryDimensionPropertyValuie(Long id, String selectFields) {
        return queryDimensionPropertyValuie(id.longValue(), selectFields);
    }

    public Map<Long, List<PropertyObj>> queryMembersCustomProperties(List memIds, String memModel) {
        Map<Long, java.util.Set<Long>> valueIds = new java.util.LinkedHashMap<>(); // each member's value ids
        memIds.forEach(id -> valueIds.put(kd.epm.eb.common.utils.IDUtils.toLong(id), new java.util.LinkedHashSet<>()));
        if (valueIds.isEmpty()) {
            return new java.util.HashMap<>();
        }
        kd.bos.servicehelper.QueryServiceHelper.query(memModel, "id,propertyentry.propertyvalue", new kd.bos.orm.query.QFilter("id", "in", valueIds.keySet()).toArray())
                .stream().filter(row -> row.getLong("propertyentry.propertyvalue") != 0L)
                .forEach(row -> valueIds.get(row.getLong("id")).add(row.getLong("propertyentry.propertyvalue")));
        kd.bos.db.DB.query(null, "select fid, fpropertyvalueid from t_eb_memberpropertyvalue where fid in ("
                + String.join(",", java.util.Collections.nCopies(valueIds.size(), "?")) + ") order by fseq", valueIds.keySet().toArray(), rs -> {
            while (rs.next()) {
                valueIds.get(rs.getLong(1)).add(rs.getLong(2));
            }
            return null;
        });
        Map<Long, kd.bos.dataentity.entity.DynamicObject> values = new java.util.HashMap<>();
        kd.bos.servicehelper.QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name,dseq,property.id,property.number,property.name",
                new kd.bos.orm.query.QFilter("id", "in", valueIds.values().stream().flatMap(java.util.Set::stream).collect(java.util.stream.Collectors.toSet())).toArray())
                .forEach(v -> values.put(v.getLong("id"), v));
        Map<Long, List<PropertyObj>> result = new java.util.LinkedHashMap<>();
        valueIds.forEach((memId, ids) -> {
            Map<Long, PropertyObj> properties = new java.util.LinkedHashMap<>(); // the member's values per property
            ids.stream().map(values::get).filter(java.util.Objects::nonNull).forEach(v -> {
                PropertyMemObj value = new PropertyMemObj(v.getLong("id"), v.getString("name"), v.getString("number"), 10);
                value.setDseq(v.getInt("dseq"));
                properties.computeIfAbsent(v.getLong("property.id"), p -> new PropertyObj(p, v.getString("property.number"), v.getString("property.name")))
                        .getPropertyValueEntries().add(value);
            });
            result.put(memId, new ArrayList<>(properties.values()));
        });
        return result;
    }

    public int getMaxSeq(long modelId, long dimensionId) {
        return queryDimensionPropertys(modelId, dimensionId, "dseq").stream().mapToInt(p -> p.getInt("dseq")).max().orElse(0);
    }

    public DynamicObjectCollection queryDimensionPropertyValuie(long propertyId, String selectFields) {
        return kd.bos.servicehelper.QueryServiceHelper.query("eb_custompropertyvalue", selectFields,
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("property", "=", propertyId)});
    }

    public DynamicObjectCollection queryDimensionPropertys(Long modelId, long dimensionId, String selectFields) {
        return kd.bos.servicehelper.QueryServiceHelper.query("eb_customproperty", selectFields,
                new kd.bos.orm.query.QFilter("model", "=", modelId).and("dimension", "=", dimensionId).toArray());

    }

    public void deleteProperty(Object[] propertyIds) {
        List<Long> ids = new ArrayList<>();
        for (Object id : propertyIds) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("eb_custompropertyvalue", new kd.bos.orm.query.QFilter("property", "in", ids).toArray());
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("eb_customproperty", new kd.bos.orm.query.QFilter("id", "in", ids).toArray());
    }

    public boolean checkPropertyExistValue(long propertyId) {
        return !queryDimensionPropertyValuie(propertyId, "id").isEmpty();
    }

    public Map<String, List<PropertyObj>> queryMembersCustomProperties(List memNumbers, Long modelId, String dimensionNum) {
        kd.epm.eb.common.cache.impl.Dimension dimension = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId).getDimension(dimensionNum);
        Map<Long, String> numbers = new java.util.LinkedHashMap<>(); // the members of these numbers: id, number
        for (Object number : memNumbers) {
            kd.epm.eb.common.cache.impl.Member member = dimension == null ? null : dimension.getMember(String.valueOf(number));
            if (member != null) {
                numbers.put(member.getId(), member.getNumber());
            }
        }
        Map<String, List<PropertyObj>> result = new java.util.HashMap<>();
        queryMembersCustomProperties(new ArrayList<>(numbers.keySet()), dimension == null ? null : dimension.getMemberModel())
                .forEach((id, properties) -> result.put(numbers.get(id), properties));
        return result;
    }

    public Map<String, List<PropertyObj>> queryMembersCustomProperties(ArrayList memNumbers, Long modelId, String dimNum) {
        return queryMembersCustomProperties((List) memNumbers, modelId, dimNum);
    }
}
