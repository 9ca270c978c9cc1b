// Stand-in, not the real class: only what this project calls; parses and writes JSON with Jackson (unknown properties and empty beans allowed).
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Map;

public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(com.fasterxml.jackson.databind.SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static <T> T parse(Object json, Class type) {
        return json == null ? null : parse(json.toString(), MAPPER.getTypeFactory().constructType(type));
    }

    public static com.fasterxml.jackson.databind.ObjectMapper getMapper() {
        return MAPPER;
    }

    public static <T> T parse(String cache, JavaType javaType) {
        try {
            return cache == null ? null : MAPPER.readValue(cache, javaType);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String toString(Object versionCopyEntity) {
        try {
            return MAPPER.writeValueAsString(versionCopyEntity);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
