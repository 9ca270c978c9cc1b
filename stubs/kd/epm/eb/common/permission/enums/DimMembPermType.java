// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.enums;

import java.util.List;

public enum DimMembPermType {
    READ, WRITE, DATAPERMEXTENDS, GIVE, MANAGER;

    public static List<DimMembPermType> getPermTypeListByGroup(Object object) {
        return null;
    }

    public Object getBoxKey() {
        return null;
    }

    public boolean hasPerm(Object permVal) {
        return false;
    }

    public byte setPermValue(byte permVal, boolean flag) {
        return 0;
    }

    public boolean isDataPerm() {
        return false;
    }

    public String getName() {
        return null;
    }

    public int getIndex() {
        return 0;
    }

    public byte getDivNum() {
        return 0;
    }
}
