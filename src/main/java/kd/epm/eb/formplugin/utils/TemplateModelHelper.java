package kd.epm.eb.formplugin.utils;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;

public class TemplateModelHelper {

    public static Map<Long, List<PropertyObj>> getDimensionPropertys(Object modelId, List row, List rank) {
        return null;
    }

    public static void setMemProperty(DefaultDimMember dimMember, Map memEntitys, Object propertyEntries) {
    }

    public static void setDimProperty(DefaultDimension dimEntity, Map dimPropertys) {
    }
}
