// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.log;

public class WatchLogger {

    public void error(Object string) {
    }

    public void info(String string) {
    }
}
