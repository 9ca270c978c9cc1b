// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbBizruleset {
    private String bizmodelsString;

    private String statusString;
    private Long idLong;
    private Long rulebatchLong;
    private String numberString;
    private String nameString;
    private Long modelLong;
    private Long bizctrlrangeidLong;
    private String descriptionString;
    private String formulashowString;
    private Long maindimensionidLong;
    private String executerangeString;
    private String periodoffsetString;
    private String formulastringString;
    private String usescopeString;

    public String getStatusString() {
        return statusString;
    }

    public Long getIdLong() {
        return idLong;
    }

    public Long getRulebatchLong() {
        return rulebatchLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public Long getModelLong() {
        return modelLong;
    }

    public Long getBizctrlrangeidLong() {
        return bizctrlrangeidLong;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public String getFormulashowString() {
        return formulashowString;
    }

    public Long getMaindimensionidLong() {
        return maindimensionidLong;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public String getPeriodoffsetString() {
        return periodoffsetString;
    }

    public String getFormulastringString() {
        return formulastringString;
    }

    public String getUsescopeString() {
        return usescopeString;
    }

    public String getBizmodelsString() {
        return bizmodelsString;
    }
}
