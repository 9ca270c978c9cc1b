// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.memberf7.entity.SimpleTreeNode;

public class SerializationUtils {

    public static <T> T deSerializeFromBase64(Object srcaudittrialIds) {
        return null;
    }

    public static <T> T fromJsonString(Object object, Class classValue) {
        return null;
    }

    public static ObjectMapper getObjectMapper2() {
        return null;
    }

    public static List<Map<String, String>> fromJsonStringToList(Object object, Class classValue) {
        return null;
    }

    public static Object toJsonString(SimpleTreeNode treeNodeInfo, boolean flag) {
        return null;
    }

    public static String serializeToBase64(Object member) {
        return null;
    }

    public static String toJsonString(Object curPanelDimInfo) {
        return null;
    }
}
