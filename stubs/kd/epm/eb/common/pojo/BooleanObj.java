// Stand-in, not the real class: a flag that lambdas can set (mark) and the caller reads afterwards (marked).
package kd.epm.eb.common.pojo;

public class BooleanObj {

    private boolean value;

    public void mark(boolean value) {
        this.value = value;
    }

    public boolean marked() {
        return value;
    }
}
