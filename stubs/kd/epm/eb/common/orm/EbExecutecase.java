// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbExecutecase {

    private Long idLong;
    private String numberString;
    private Long modelidLong;
    private Long businessmodelidLong;
    private Long ruleamountLong;
    private String nameString;

    public EbExecutecase setIdLong(Long p0) {
        this.idLong = p0;
        return this;
    }

    public Long getIdLong() {
        return idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public EbExecutecase setModelidLong(Long p0) {
        this.modelidLong = p0;
        return this;
    }

    public EbExecutecase setBusinessmodelidLong(Long p0) {
        this.businessmodelidLong = p0;
        return this;
    }

    public EbExecutecase setRuleamountLong(Long p0) {
        this.ruleamountLong = p0;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public Long getModelidLong() {
        return modelidLong;
    }

    public Long getBusinessmodelidLong() {
        return businessmodelidLong;
    }

    public Long getRuleamountLong() {
        return ruleamountLong;
    }

    public EbExecutecase setNameString(String p0) {
        this.nameString = p0;
        return this;
    }

    public EbExecutecase setNumberString(String p0) {
        this.numberString = p0;
        return this;
    }
}
