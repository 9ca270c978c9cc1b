// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl.model;

public class ControlParam {

    public Object get(String string) {
        return null;
    }

    public String getMemberKeyByBudget(boolean flag) {
        return null;
    }
}
