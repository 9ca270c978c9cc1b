// Stand-in, not the real class: JSON text of an object, through fastjson.
package kd.bos.util;

import java.io.IOException;

public class JSONUtils {

    public static String toString(Object obj) throws IOException {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }
}
