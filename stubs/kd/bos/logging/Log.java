// Stand-in, not the real class: only what this project calls, with plain defaults; error() prints to stderr when RUNNER_LOG is set.
package kd.bos.logging;

import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.ReportProcessPojo;

public class Log {

    public void info(Object message) {
    }

    public void debug(String message, Throwable e) {
    }

    public void debug(String message) {
    }

    public void info(String format, String tag, String pageId, int startRow, int limit, long totalCount) {
    }

    public void info(String format, String tag, int dataCount, long totalCount, Object filterEmpty, long cost) {
    }

    /**
     * Fixed false in this stub, whatever the configured level; the platform's log answers by its
     * setting.
     */
    public boolean isInfoEnabled() {
        return false;
    }

    public void warn(Object message) {
    }

    public void warn(String message, Exception ex) {
    }

    public void warn(String format, Integer limit) {
    }

    public void error(String format, IFormView view, ReportProcessPojo pojo) {
    }

    public void info(String format, Object arg, Object dimensionAndMemberNumberMap) {
    }

    public void info(String format, boolean templateNull, boolean spreadManagerNull, boolean spreadContainerNull, boolean formViewNull) {
    }

    public void info(Object format, Object e) {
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


    public void info(String format, Object areaRange, Object value, Object c) {
    }

    public void info(String... args) {
    }

    public void error(String... args) {
    }
}
