// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.datalock;

public class DataLockKey {

    public DataLockKey() {
    }

    public void setYear(Object string) {
    }

    public void setCurrency(Object string) {
    }

    public void setVersion(Object string) {
    }
}
