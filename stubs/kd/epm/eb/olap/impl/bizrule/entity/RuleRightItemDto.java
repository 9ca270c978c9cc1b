// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleRightItemDto {
    private String memberKey;

    private java.util.List<FormulaMemberDto> formulaMemberList;

    public java.util.List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    public String getMemberKey() {
        return memberKey;
    }
}
