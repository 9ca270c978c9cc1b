// Stand-in, not the real class: only what this project calls. Given behaviour (JSON through
// Jackson, by fields) because the rule jobs keep their page data as JSON.
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonUtils {

    private static final ObjectMapper MAPPER = newMapper(JsonInclude.Include.ALWAYS);

    private static final ObjectMapper WITHOUT_NULL_MAPPER = newMapper(JsonInclude.Include.NON_NULL);

    private static ObjectMapper newMapper(JsonInclude.Include include) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.setSerializationInclusion(include);
        return mapper;
    }

    public static JsonNode readTree(Object json) {
        if (json == null) {
            return null;
        }
        if (json instanceof JsonNode) {
            return (JsonNode) json;
        }
        try {
            return MAPPER.readTree(json.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T readValue(Object json, Class<T> valueClass) {
        if (json == null) {
            return null;
        }
        try {
            if (json instanceof JsonNode) {
                return ((JsonNode) json).isNull() ? null : MAPPER.treeToValue((JsonNode) json, valueClass);
            }
            String text = json.toString();
            return text.isEmpty() ? null : MAPPER.readValue(text, valueClass);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T readValue(Object json, TypeReference<T> typeReference) {
        if (json == null) {
            return null;
        }
        try {
            if (json instanceof JsonNode) {
                return MAPPER.readValue(MAPPER.treeAsTokens((JsonNode) json), typeReference);
            }
            String text = json.toString();
            return text.isEmpty() ? null : MAPPER.readValue(text, typeReference);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String getJsonString(Object value) {
        return write(MAPPER, value);
    }

    public static String getJsonString(Object value, boolean flag, boolean flag2) {
        return write(MAPPER, value);
    }

    public static String getJsonString(List<?> values, boolean flag) {
        return write(MAPPER, values);
    }

    public static String getWithoutNullJsonString(Object value) {
        return write(WITHOUT_NULL_MAPPER, value);
    }

    /** JSON of a map given as key, value, key, value... */
    public static String getMapString(Object[] keyValues) {
        Map<Object, Object> keyValueMap = new LinkedHashMap<>(16);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            keyValueMap.put(keyValues[i], keyValues[i + 1]);
        }
        return write(MAPPER, keyValueMap);
    }

    public static ObjectNode createObjectNode() {
        return MAPPER.createObjectNode();
    }

    /** A copy made through JSON. */
    public static <T> T deepClone(T source) {
        if (source == null) {
            return null;
        }
        return (T) readValue(getJsonString(source), source.getClass());
    }

    private static String write(ObjectMapper mapper, Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
