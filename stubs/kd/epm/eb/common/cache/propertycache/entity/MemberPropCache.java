// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

public class MemberPropCache {

    public CustomPropertyValue getPropertyValueByMemNumber(String dimNumber, Object number, Object number2) {
        return null;
    }

    public CustomProperty getProperty(Object object) {
        return null;
    }

    public List<CustomPropRelation> getPropRelations(Object object) {
        return null;
    }

    public static CustomPropertyValue getCustomPropertyValue(MemberPropCache memberPropCache, Object dimensionNumberString, Object newPropertyValueLongNumber) {
        return null;
    }

    public List<CustomPropertyValue> getPropertyValuesByProp(Object dimNumber, Long propertyId) {
        return null;
    }

    public List<Member> getMembersByPropValues(Object dimensionId, Object viewId, Object propertyValueId) {
        return null;
    }

    public List<CustomPropertyValue> getPropertyValuesByDim(Object dimId) {
        return null;
    }

    public CustomPropertyValue getPropertyValue(Object controlDimensionNumber, Object object) {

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
        return null;
    }

    public Map<Long, CustomPropertyValue> getPropertyValues(String dimension) {
        return null;
    }

    public <T> T getPropertyValue(Object ids) {
        return null;
    }

    public Object getPropertyValue(Object number, String... memNums) {
        return null;
    }

    public Object getPropertyValue(String... currentDimensions) {
        return null;
    }
}
