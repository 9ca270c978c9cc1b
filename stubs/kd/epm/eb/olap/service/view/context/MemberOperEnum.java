// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.view.context;

public class MemberOperEnum {

    public static Object ADD;

    public static Object ADD_AND_UPDATE;
}
