// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.trace.util;

public class TraceIdUtil {

    public static Long hexToId(String traceIdStr) {
        return null;
    }
}
