// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance, getPermItem
// the permission items (PermItem).
package kd.epm.eb.common.permission;

public class EBPermissionUtils {

    public static EBPermissionUtils getInstance() {
        return new EBPermissionUtils();
    }

    public PermItem getPermItem() {
        return new PermItem();
    }
}
