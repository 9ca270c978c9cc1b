// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.List;

public class JsonUtils {

    public static JsonNode readTree(Object eventArgs) {
        return null;
    }

    public static <T> T readValue(Object base64unEncodeString, Class classValue) {
        return null;
    }

    public static Object getJsonString(Object item, boolean flag, boolean flag2) {
        return null;
    }

    public static ObjectNode createObjectNode() {
        return null;
    }

    public static Object getWithoutNullJsonString(Object object) {
        return null;
    }

    public static Object getMapString(Object[] objects) {
        return null;
    }

    public static Object getJsonString(List reportProcessPojoList, boolean flag) {
        return null;
    }

    public static <T> T deepClone(Object ruleManageRowPojo) {
        return null;
    }

    public static Object getJsonString(Object importPojo) {
        return null;
    }

    public static <T> T readValue(Object usescopeString, TypeReference<T> typeReference) {
        return null;
    }
}
