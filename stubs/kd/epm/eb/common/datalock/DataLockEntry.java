// Stand-in, not the real class: only what this project calls; the lock flag of an entity member's period column.
package kd.epm.eb.common.datalock;

public class DataLockEntry {

    private final String entity;
    private final String period;
    private final boolean enable;

    public DataLockEntry(String entity, String period, boolean enable) {
        this.entity = entity;
        this.period = period;
        this.enable = enable;
    }

    public String getEntity() {
        return entity;
    }

    public String getPeriod() {
        return period;
    }

    public boolean isEnable() {
        return enable;
    }
}
