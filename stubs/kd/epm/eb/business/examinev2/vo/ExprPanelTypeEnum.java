// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.examinev2.vo;

public class ExprPanelTypeEnum {

    public static Object Member;
}
