// Stand-in, not the real class: only what this project calls; keeps the year, currency and version (ids or numbers) set.
package kd.epm.eb.common.datalock;

public class DataLockKey {

    private Object year;
    private Object currency;
    private Object version;

    public DataLockKey() {
    }

    public void setYear(Object string) {
        this.year = string;
    }

    public void setCurrency(Object string) {
        this.currency = string;
    }

    public void setVersion(Object string) {
        this.version = string;
    }

    public Object getYear() {
        return year;
    }

    public Object getCurrency() {
        return currency;
    }

    public Object getVersion() {
        return version;
    }
}
