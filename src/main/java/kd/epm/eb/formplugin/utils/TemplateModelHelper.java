package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

/**
 * Custom properties of a template's row and column dimensions and of their members.
 */
public class TemplateModelHelper {

    /**
     * All custom properties of the row and column dimensions (entries with "id" and "number"), by
     * dimension id; a dimension without properties is left out.
     */
    public static Map<Long, List<PropertyObj>> getDimensionPropertys(Long modelId, List<Map<String, String>> row, List<Map<String, String>> rank) {
        // Keyed by number, so a dimension in both row and column lists is queried once. It keeps
        // the position of its first entry and the id of its last. Row dimensions therefore come
        // first in the result.
        Map<String, Long> dimIdByNumber = new LinkedHashMap<>(16);
        for (Map<String, String> entry : row) {
            dimIdByNumber.put(entry.get("number"), IDUtils.toLong(entry.get("id")));
        }
        for (Map<String, String> entry : rank) {
            dimIdByNumber.put(entry.get("number"), IDUtils.toLong(entry.get("id")));
        }
        Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance()
                .queryDimensionPropertysByNum(modelId, new ArrayList<>(dimIdByNumber.keySet()));
        Map<Long, List<PropertyObj>> result = new LinkedHashMap<>(16);
        // A null answer gives an empty map, never null.
        if (propertyMap == null) {
            return result;
        }
        // Walks only the requested numbers, so properties returned for other numbers are ignored.
        dimIdByNumber.forEach((number, dimId) -> {
            List<PropertyObj> propertys = propertyMap.get(number);
            if (propertys != null && !propertys.isEmpty()) {
                result.put(dimId, propertys);
            }
        });
        return result;
    }

    /**
     * Gives the member one value entry per property of its dimension, in the dimension's order: the
     * first value the member has for that property, or null when it has none. A member without
     * properties keeps no entries. Same rule as the template partition page's setMemPropertyByNum,
     * with the members' properties keyed by member id.
     */
    public static void setMemProperty(DefaultDimMember dimMember, Map<Long, List<PropertyObj>> memEntitys, List<PropertyEntry> propertyEntries) {
        // Cleared first, so values from an earlier call never remain, even when the member ends up
        // with none.
        dimMember.getPropertyValueEntries().clear();
        List<PropertyObj> memPropertys = memEntitys == null ? null : memEntitys.get(dimMember.getId());
        // A null propertyEntries also leaves the member with an empty list.
        if (memPropertys == null || propertyEntries == null) {
            return;
        }
        // Grouped by property id. Several entries for one property keep query order, and only the
        // first is used.
        Map<Long, List<PropertyObj>> propertyMap = memPropertys.stream().collect(Collectors.groupingBy(PropertyObj::getId));
        for (PropertyEntry property : propertyEntries) {
            PropertyValueEntry propertyValue = null;
            List<PropertyObj> values = propertyMap.get(property.getId());
            if (values != null && !values.isEmpty()) {
                PropertyObj memProperty = values.get(0);
                if (memProperty.getPropertyValueEntries() != null && !memProperty.getPropertyValueEntries().isEmpty()) {
                    PropertyMemObj curMemProperty = memProperty.getPropertyValueEntries().get(0);
                    propertyValue = new PropertyValueEntry(curMemProperty.getId(), curMemProperty.getName(), curMemProperty.getNumber(), 10);
                    propertyValue.setDseq(memProperty.getDseq());
                }
            }
            // Null is added when there is no value. This keeps the member's entries aligned by
            // index with propertyEntries: entry i always belongs to property i.
            dimMember.getPropertyValueEntries().add(propertyValue);
        }
    }

    /**
     * Adds to the dimension a property entry for each property chosen for it (by dimension id).
     */
    public static void setDimProperty(DefaultDimension dimEntity, Map<Long, List<PropertyObj>> dimPropertys) {
        // Appends to the dimension's existing entries without clearing them first.
        List<PropertyObj> propertys = dimPropertys == null ? null : dimPropertys.get(dimEntity.getId());
        if (propertys == null) {
            return;
        }
        for (PropertyObj property : propertys) {
            PropertyEntry propertyEntry = new PropertyEntry(property.getId(), property.getName(), property.getNumber(), dimEntity.getNumber());
            propertyEntry.setDseq(property.getDseq());
            dimEntity.getPropertyEntries().add(propertyEntry);
        }
    }
}
