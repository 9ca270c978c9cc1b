package kd.epm.eb.formplugin.task;

import java.util.List;

public class BgTaskMessageEnum {

    public static List<BgTaskMessageEnum> values() {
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
