// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class Count {

    public Count(Object object) {
    }

    public Count() {
    }

    public int getCount() {
        return 0;
    }

    public void addOne() {
    }

    public void setCount(Object count) {
    }

    public void subOne() {
    }
}
