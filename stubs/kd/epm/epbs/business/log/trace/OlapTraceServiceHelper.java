// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.epbs.business.log.trace;

public class OlapTraceServiceHelper {

    public static void setTraceOpInfo(Object numberStr) {
    }
}
