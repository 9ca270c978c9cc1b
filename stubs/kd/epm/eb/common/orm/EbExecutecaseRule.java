// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbExecutecaseRule {

    private long entryidLong;
    private Long bizruleidLong;
    private String scopeString;
    private Long idLong;

    public EbExecutecaseRule setEntryidLong(long p0) {
        this.entryidLong = p0;
        return this;
    }

    public EbExecutecaseRule setBizruleidLong(Long p0) {
        this.bizruleidLong = p0;
        return this;
    }

    public EbExecutecaseRule setScopeString(String p0) {
        this.scopeString = p0 == null ? null : p0.toString();
        return this;
    }

    public Long getBizruleidLong() {
        return bizruleidLong;
    }

    public String getScopeString() {
        return scopeString;
    }

    public EbExecutecaseRule setIdLong(Long p0) {
        this.idLong = p0;
        return this;
    }
    public long getEntryidLong() {
        return entryidLong;
    }

    public Long getIdLong() {
        return idLong;
    }

}
