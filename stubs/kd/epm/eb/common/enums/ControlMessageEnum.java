// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

import java.util.List;

public class ControlMessageEnum {

    public static List<ControlMessageEnum> values() {
        return null;
    }

    public Object getNumber() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getParentId() {
        return null;
    }
}
