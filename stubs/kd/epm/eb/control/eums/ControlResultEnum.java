// Stand-in, not the real class: control results; the index is the position, the number the name.
package kd.epm.eb.control.eums;

public enum ControlResultEnum {
    DONTCONTROL, PASS, BEYOND;

    public int getIndex() {
        return ordinal();
    }

    public String getNumber() {
        return name();
    }
}
