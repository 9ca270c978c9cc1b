// Stand-in, not the real class: only what this project calls; JSON through fastjson (a map's keys written as strings), Base64 through Java serialization.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.List;
import java.util.Map;

public class SerializationUtils {

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(Object srcaudittrialIds) {
        if (srcaudittrialIds == null) {
            return null;
        }
        byte[] bytes = java.util.Base64.getDecoder().decode(srcaudittrialIds.toString());
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(Object json, Class type) {
        // a map keeps the order of its keys in the text, as the host's JSON reader gives it
        return json == null ? null : (T) com.alibaba.fastjson.JSON.parseObject(json.toString(), type, com.alibaba.fastjson.parser.Feature.OrderedField);
    }

    /**
     * Always null here, though the return type promises a Jackson ObjectMapper.
     */
    public static ObjectMapper getObjectMapper2() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(Object json, Class type) {
        return json == null ? null : (List<T>) com.alibaba.fastjson.JSON.parseArray(json.toString(), type);
    }

    public static String toJsonString(Object treeNodeInfo, boolean flag) {
        return toJsonString(treeNodeInfo);
    }

    public static String serializeToBase64(Object member) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(member);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** JSON text as the platform writes it: a map's keys are JSON strings (a Long key 40 is "40"). */
    public static String toJsonString(Object curPanelDimInfo) {
        return com.alibaba.fastjson.JSON.toJSONString(curPanelDimInfo, com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
    }
}
