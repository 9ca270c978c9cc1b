// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.portal.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.olap.service.view.bean.DimensionViewGroup;

/**
 * Every method returns null in this stub and ignores its argument, so nothing is serialized or
 * parsed and each caller gets null back.
 */
public class SerializationUtils {

    public static Object deSerializeFromBase64(String schemaTaskCache) {
        return null;
    }

    public static Object serializeToBase64(Object searchResult) {
        return null;
    }

    public static Set<Long> fromJsonString(String periodIdStr, Class classValue) {
        return null;
    }

    public static Object serializeToBase64(List assignSchemaTaskList) {
        return null;
    }

    public static Object toJsonString(Set processIds) {
        return null;
    }

    public static List<AssignSchemaTaskDto> fromJsonStringToList(String assignSchemaJson, Class classValue) {
        return null;
    }

    public static Object serializeToBase64(Set ruleTemplateIds) {
        return null;
    }

    public static Object serializeToBase64(Map cellDimMemMap) {
        return null;
    }

    public static Object serializeToBase64(DimensionViewGroup dimensionViewGroup) {
        return null;
    }
}
