// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public class SectionEventType {

    public static Object DELETE;

    public static Object ADD;

    public static Object MODIFY;
}
