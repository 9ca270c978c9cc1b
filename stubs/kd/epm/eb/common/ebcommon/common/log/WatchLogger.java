// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.log;

public class WatchLogger {

    public void error(Object message) {
    }

    public void info(String message) {
    }
}
