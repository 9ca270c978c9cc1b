// Stand-in, not the real class: only what this project calls; a counter.
package kd.epm.eb.common.applybill;

public class Count {

    private int count;

    public Count(Object count) {
        this.count = count == null ? 0 : ((Number) count).intValue();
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
