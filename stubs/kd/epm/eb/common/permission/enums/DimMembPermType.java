// Stand-in, not the real class: only what this project calls; each permission is one bit of a permission value
// (READ 1, WRITE 2, DATAPERMEXTENDS 4, GIVE 8, MANAGER 16), its check box on the permission pages is "<name>_box"
// (read, write, extends, give, manage); the data group holds the first four, the manager group MANAGER.
package kd.epm.eb.common.permission.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum DimMembPermType {
    READ("read"), WRITE("write"), DATAPERMEXTENDS("extends"), GIVE("give"), MANAGER("manage");

    private final String key;

    DimMembPermType(String key) {
        this.key = key;
    }

    public static List<DimMembPermType> getPermTypeListByGroup(Object permGroup) {
        return permGroup == PermGroupEnum.MANAGER ? new ArrayList<>(Arrays.asList(MANAGER))
                : new ArrayList<>(Arrays.asList(DATAPERMEXTENDS, READ, WRITE, GIVE));
    }

    public Object getBoxKey() {
        return key + "_box";
    }

    public boolean hasPerm(Object permVal) {
        return permVal instanceof Number && (((Number) permVal).intValue() & getDivNum()) != 0;
    }

    public byte setPermValue(byte permVal, boolean granted) {
        return (byte) (granted ? permVal | getDivNum() : permVal & ~getDivNum());
    }

    public boolean isDataPerm() {
        return this != MANAGER;
    }

    public String getName() {
        return key;
    }

    public int getIndex() {
        return ordinal();
    }

    public byte getDivNum() {
        return (byte) (1 << ordinal());
    }
}
