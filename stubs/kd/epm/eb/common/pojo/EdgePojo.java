// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class EdgePojo {

    private String fromString;
    private String toString;

    public EdgePojo() {
    }

    public EdgePojo setFromString(String parentNumber) {
        this.fromString = parentNumber;
        return this;
    }

    public EdgePojo setToString(String toString) {
        this.toString = toString;
        return this;
    }

    public String getFromString() {
        return fromString;
    }

    public String getToString() {
        return toString;
    }
}
