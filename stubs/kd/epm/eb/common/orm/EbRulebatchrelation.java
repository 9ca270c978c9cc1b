// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbRulebatchrelation {

    private Long idLong;
    private Long ruleLong;
    private String scopeString;

    public Long getIdLong() {
        return idLong;
    }

    public Long getRuleLong() {
        return ruleLong;
    }

    public String getScopeString() {
        return scopeString;
    }
}
