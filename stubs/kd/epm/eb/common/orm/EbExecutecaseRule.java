// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbExecutecaseRule {

    private long entryidLong;
    private Long bizruleidLong;
    private String scopeString;
    private Long idLong;

    public EbExecutecaseRule setEntryidLong(long entryidLong) {
        this.entryidLong = entryidLong;
        return this;
    }

    public EbExecutecaseRule setBizruleidLong(Long bizruleidLong) {
        this.bizruleidLong = bizruleidLong;
        return this;
    }

    public EbExecutecaseRule setScopeString(String scopeString) {
        this.scopeString = scopeString == null ? null : scopeString.toString();
        return this;
    }

    public Long getBizruleidLong() {
        return bizruleidLong;
    }

    public String getScopeString() {
        return scopeString;
    }

    public EbExecutecaseRule setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }
    public long getEntryidLong() {
        return entryidLong;
    }

    public Long getIdLong() {
        return idLong;
    }

}
