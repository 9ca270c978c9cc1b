// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

import java.util.List;

public class ControlMessageEnum {

    public static List<ControlMessageEnum> values() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getParentId() {
        return null;
    }
}
