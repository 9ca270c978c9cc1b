// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public class FilterEnum {

    public static Object unRead;

    public static Object read;
}
