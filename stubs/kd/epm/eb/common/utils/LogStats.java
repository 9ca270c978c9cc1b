// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class LogStats {

    public LogStats() {
    }

    public LogStats(String prefix) {
    }

    public void addInfo(Object info) {
    }

    public void add(Object itemKey) {
    }
}
