// Stand-in, not the real class: only what this project calls, with plain defaults; the members of a dimension that hold
// property values (getMembersByPropValues(dimension id, view id, value id or ids)): the rows of t_eb_memberpropertyvalue
// (fid the member, fpropertyvalueid the value, as PasteCheckUtils.insertAttribute writes them), in the view's eb_viewmember
// records where it has some; getPropertiesByDim the properties of the model's dimension of that number (by dseq); getProperty (of an id) and getPropertyValuesByProp (of a property, by dseq) read eb_customproperty and
// eb_custompropertyvalue, getPropertyValue of a collection of value ids those values.
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

public class MemberPropCache {

    private final IModelCacheHelper modelCache;

    public MemberPropCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public CustomPropertyValue getPropertyValueByMemNumber(String dimNumber, Object number, Object number2) {
        return null;
    }

    public CustomProperty getProperty(Object propertyId) {
        kd.bos.dataentity.entity.DynamicObject property = kd.bos.servicehelper.QueryServiceHelper.queryOne("eb_customproperty", "id,number,name",
                new kd.bos.orm.query.QFilter("id", "=", kd.epm.eb.common.utils.IDUtils.toLong(propertyId)).toArray());
        return property == null ? null : new CustomProperty(property.getLong("id"), property.getString("number"), property.getString("name"));
    }

    public List<CustomPropRelation> getPropRelations(Object object) {
        return null;
    }

    public static CustomPropertyValue getCustomPropertyValue(MemberPropCache memberPropCache, Object dimensionNumberString, Object newPropertyValueLongNumber) {
        return null;
    }

    public List<CustomPropertyValue> getPropertyValuesByProp(Object dimNumber, Long propertyId) {
        List<CustomPropertyValue> values = new java.util.ArrayList<>();
        kd.bos.servicehelper.QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name", new kd.bos.orm.query.QFilter("property", "=", propertyId).toArray(), "dseq")
                .forEach(value -> values.add(new CustomPropertyValue(value.getLong("id"), value.getString("number"), value.getString("name"))));
        return values;
    }

    public List<Member> getMembersByPropValues(Object dimensionId, Object viewId, Object propertyValueId) {
        List<Member> found = new java.util.ArrayList<>();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCache.getDimension(dimensionId);
        java.util.Collection<?> valueIds = propertyValueId instanceof java.util.Collection ? (java.util.Collection<?>) propertyValueId : java.util.Collections.singletonList(propertyValueId);
        if (dimension == null || valueIds.isEmpty()) {
            return found;
        }
        java.util.Set<Long> memberIds = new java.util.HashSet<>();
        kd.bos.db.DB.query(null, "select fid from t_eb_memberpropertyvalue where fpropertyvalueid in (" + String.join(",", java.util.Collections.nCopies(valueIds.size(), "?")) + ")",
                valueIds.stream().map(kd.epm.eb.common.utils.IDUtils::toLong).toArray(), rs -> {
            while (rs.next()) {
                memberIds.add(rs.getLong(1));
            }
            return null;
        });
        java.util.Set<String> inView = new java.util.HashSet<>();
        dimension.getViewMembers(viewId).forEach(m -> inView.add(m.getNumber()));
        for (Member member : dimension.getAllMembers()) {
            if (memberIds.contains(member.getId()) && (inView.isEmpty() || inView.contains(member.getNumber()))) {
                found.add(member);
            }
        }
        return found;
    }

    public List<CustomPropertyValue> getPropertyValuesByDim(Object dimId) {
        return null;
    }

    public CustomPropertyValue getPropertyValue(Object controlDimensionNumber, Object propertyValue) {

        return null;
    }

    public static List<Member> getMembersByPropValues(IModelCacheHelper modelCache, MemberPropCache memberPropCache, Long viewId, CustomPropertyValue customPropertyValue) {
        return null;
    }

    public CustomProperty getProperty(String dimNumber, String attribute) {
        return null;
    }

    public static java.util.Set<String> getMembersByPropValues(MemberPropCache memberPropCache, Object number, Object longnumber) {
        return null;
    }

    public CustomPropertyValue getPropertyValue(Object numberString, Object numberString2, Object numberString3) {
        return null;
    }

    public static List<Member> getMembersByPropValues(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Long viewIdLong, Object numberString, Object numberString2, Object numberString3) {
        return null;
    }

    public List<CustomProperty> getPropertiesByDim(Object dimNumber) {
        List<CustomProperty> properties = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject dimension : kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=",
                modelCache.getModelobj().getId()).and("number", "=", String.valueOf(dimNumber)), null, 0)) {
            for (kd.bos.dataentity.entity.DynamicObject p : kd.bos.servicehelper.QueryServiceHelper.query("eb_customproperty", "id,number,name",
                    new kd.bos.orm.query.QFilter("dimension", "=", dimension.getLong("id")).toArray(), "dseq")) {
                properties.add(new CustomProperty(p.getLong("id"), p.getString("number"), p.getString("name")));
            }
        }
        return properties;
    }

    public Map<Long, CustomPropertyValue> getPropertyValues(String dimension) {
        return null;
    }

    /** Of a collection of value ids: those values (eb_custompropertyvalue); else null. */
    public <T> T getPropertyValue(Object ids) {
        if (!(ids instanceof java.util.Collection)) {
            return null;
        }
        List<CustomPropertyValue> values = new java.util.ArrayList<>();
        kd.bos.servicehelper.QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name", new kd.bos.orm.query.QFilter("id", "in", ids).toArray())
                .forEach(value -> values.add(new CustomPropertyValue(value.getLong("id"), value.getString("number"), value.getString("name"))));
        return (T) values;
    }

    public Object getPropertyValue(Object number, String... memNums) {
        return null;
    }

    public Object getPropertyValue(String... currentDimensions) {
        return null;
    }
}
