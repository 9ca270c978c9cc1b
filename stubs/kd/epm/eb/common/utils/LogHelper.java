// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class LogHelper {

    public LogHelper() {
    }

    public LogHelper(String billNumber, Object log) {
    }

    public void addInfoLog(String message) {
    }
}
