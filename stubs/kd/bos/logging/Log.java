// Stand-in, not the real class: only what this project calls, with plain defaults; error() prints to stderr when RUNNER_LOG is set.
package kd.bos.logging;

import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.ReportProcessPojo;

public class Log {

    public void info(Object object) {
    }

    public void debug(String string, Throwable e) {
    }

    public void debug(String string) {
    }

    public void info(String string, String string2, String pageId, int startRow, int limit, long totalCount) {
    }

    public void info(String string, String string2, int dataCount, long totalCount, Object filterEmpty, long value) {
    }

    public boolean isInfoEnabled() {
        return false;
    }

    public void warn(Object string) {
    }

    public void warn(String string, Exception ex) {
    }

    public void warn(String string, Integer limit) {
    }

    public void error(String string, IFormView view, ReportProcessPojo pojo) {
    }

    public void info(String string, Object object, Object dimensionAndMemberNumberMap) {
    }

    public void info(String string, boolean flag, boolean flag2, boolean flag3, boolean flag4) {
    }

    public void info(Object string, Object e) {
    }

    public void error(Object e) {
        error(null, e);
    }

    /** With the environment variable RUNNER_LOG set, errors go to stderr (to follow a failing job). */
    public void error(Object message, Object e) {
        if (System.getenv("RUNNER_LOG") != null) {
            System.err.println("[log error] " + (message == null ? "" : message));
            if (e instanceof Throwable) {
                ((Throwable) e).printStackTrace();
            } else if (e != null) {
                System.err.println(e);
            }
        }
    }


    public void info(String string, Object areaRange, Object value, Object c) {
    }

    public void info(String... strings) {
    }

    public void error(String... strings) {
    }
}
