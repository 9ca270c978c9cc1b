// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission;

public class EBPermissionUtils {

    public static EBPermissionUtils getInstance() {
        return null;
    }

    public PermItem getPermItem() {
        return null;
    }
}
