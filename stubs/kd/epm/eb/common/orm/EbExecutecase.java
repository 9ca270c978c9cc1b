// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbExecutecase {

    private Long idLong;
    private String numberString;
    private Long modelidLong;
    private Long businessmodelidLong;
    private Long ruleamountLong;
    private String nameString;

    public EbExecutecase setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public Long getIdLong() {
        return idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public EbExecutecase setModelidLong(Long modelidLong) {
        this.modelidLong = modelidLong;
        return this;
    }

    public EbExecutecase setBusinessmodelidLong(Long businessmodelidLong) {
        this.businessmodelidLong = businessmodelidLong;
        return this;
    }

    public EbExecutecase setRuleamountLong(Long ruleamountLong) {
        this.ruleamountLong = ruleamountLong;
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

    public EbExecutecase setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public EbExecutecase setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }
}
