// Stand-in, not the real class: only what this project calls; a counter.
package kd.epm.eb.common.applybill;

public class Count {

    private int count;

    public Count(Object object) {
        this.count = object == null ? 0 : ((Number) object).intValue();
    }

    public Count() {
    }

    public int getCount() {
        return count;
    }

    public void addOne() {
        count++;
    }

    public void setCount(Object count) {
        this.count = ((Number) count).intValue();
    }

    public void subOne() {
        count--;
    }
}
