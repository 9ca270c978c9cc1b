// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.databind.JavaType;
import java.util.Map;

public class JSONUtils {

    public static <T> T parse(Object object, Class classValue) {
        return null;
    }

    public static com.fasterxml.jackson.databind.ObjectMapper getMapper() {
        return null;
    }

    public static <T> T parse(String cache, JavaType javaType) {
        return null;
    }

    public static String toString(Object versionCopyEntity) {
        return null;
    }
}
