// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.eums;

public enum ControlResultEnum {
    DONTCONTROL, PASS, BEYOND;

    public Object getIndex() {
        return null;
    }

    public Object getNumber() {
        return null;
    }
}
