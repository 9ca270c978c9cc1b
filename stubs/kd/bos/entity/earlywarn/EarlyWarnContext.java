// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.earlywarn;

public class EarlyWarnContext {

    public EarlyWarnSchedule getWarnSchedule() {
        return null;
    }

    public Object getEarlyWarnLogId() {
        return null;
    }
}
