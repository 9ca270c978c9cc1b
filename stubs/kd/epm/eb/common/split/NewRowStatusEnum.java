// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.split;

public class NewRowStatusEnum {

    public static Object DELETED;

    public static Object EDIT;

    public static Object NEW;
}
