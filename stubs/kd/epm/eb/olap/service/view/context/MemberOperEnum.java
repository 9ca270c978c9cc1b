// Stand-in, not the real class: only what this project calls; the member save operations (add; add and update).
package kd.epm.eb.olap.service.view.context;

public class MemberOperEnum {

    public static Object ADD = "ADD";

    public static Object ADD_AND_UPDATE = "ADD_AND_UPDATE";
}
