// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.log;

import kd.bos.exception.KDBizException;
import kd.epm.eb.spread.utils.ReportVar;

public class WatchLogger {

    public void error(ReportVar.VarException e) {
    }

    public void error(KDBizException ex) {
    }

    public void error(Exception ex) {
    }

    public void info(String message) {
    }

    public void error(String message, Throwable e) {
    }

    public void error(String message, Exception e) {
    }

    public void error(String message) {
    }

    public void error(String message, IllegalArgumentException e) {
    }
}
