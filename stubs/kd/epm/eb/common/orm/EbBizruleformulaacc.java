// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbBizruleformulaacc {
    private String memberkeyString;

    private Long ruleidLong;
    private Long pkidLong;
    private Long memberidLong;
    private String dimenstionjsonfixString;

    public Long getRuleidLong() {
        return ruleidLong;
    }

    public Long getPkidLong() {
        return pkidLong;
    }

    public Long getMemberidLong() {
        return memberidLong;
    }

    public String getDimenstionjsonfixString() {
        return dimenstionjsonfixString;
    }

    public String getMemberkeyString() {
        return memberkeyString;
    }
}
